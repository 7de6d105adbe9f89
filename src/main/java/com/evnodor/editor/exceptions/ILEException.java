/*
 * Unchecked exception with an optional message; when a Spring MVC handler lets it escape, the
 * response status becomes 502 Bad Gateway.
 */
package com.evnodor.editor.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.BAD_GATEWAY)
public class ILEException extends RuntimeException {

    public ILEException() {
    }

    public ILEException(String message) {
        super(message);
    }
}
