/*
 * Carries the working state for evaluating one component: sets of rule, risk pattern, question
 * group, conclusion, answer and control identifiers, plus a recursion flag. The no-argument
 * constructor leaves every set null, while the four-argument one starts all of them as mutable
 * HashSets.
 */
package com.evnodor.editor.models.reports;

import com.evnodor.editor.models.elements.IRComponentDefinition;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashSet;
import java.util.Set;

@Data
@NoArgsConstructor
public class IRRuleEngineInput {

    private IRComponentDefinition component;
    private Set<String> appliedRules;
    private Set<String> riskPatterns;
    private Set<String> questionGroups;
    private Set<String> conclusions;
    private Set<String> availableAnswers;
    private Set<String> selectedAnswers;
    private Set<String> totalAnswers;
    private Set<String> appliedControls;
    private boolean recursive;

    public IRRuleEngineInput(IRComponentDefinition comp, Set<String> defaultConclusions, Set<String> defaultAnswers, boolean rec){
        this.component          = comp;
        this.appliedRules       = new HashSet<>();
        // The component's risk pattern references are copied, so later additions here leave the
        // component's list unchanged; comp and that list must not be null.
        this.riskPatterns       = new HashSet<>(comp.getRiskPatternRefs());
        this.questionGroups     = new HashSet<>();
        this.conclusions        = new HashSet<>();
        // The default conclusions are copied into a new set rather than shared with the caller,
        // and duplicates collapse.
        this.conclusions.addAll(defaultConclusions);
        this.availableAnswers   = new HashSet<>();
        this.selectedAnswers    = new HashSet<>();
        // The default answers start as selected, also copied rather than shared.
        this.selectedAnswers.addAll(defaultAnswers);
        this.totalAnswers       = new HashSet<>();
        this.appliedControls    = new HashSet<>();
        this.recursive          = rec;
    }

}
