package com.melvenia.iAlert.routes.rules;

import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.routes.RouteDeviceSummary;

import java.util.Date;
import java.util.Map;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Priority;
import org.jeasy.rules.annotation.Rule;

/**
 *  Implementation of the Easy Rules Rule class.
 */
@Rule
public class RouteRule {

    /**
     *  The rule
     */
    private Route.RouteTypeRules.TypeRule rule;

    /**
     *  The action summary as described by the Rule passed to the RoutePulseProcessingUseCase
     */
    private RouteDeviceSummary summary;

    /**
     *  Map of the Rule data
     */
    private Map<String,Object> rulesMap;

    /**
     *  Main constructor
     */
    public RouteRule(Map<String,Object> inputMap, RouteDeviceSummary inputSummary) {
        rulesMap = inputMap;
        summary = inputSummary;
    }

    /**
     *  Sets the rule to be evaluated
     */
    public void setInput(Route.RouteTypeRules.TypeRule input) {
        rule = input;
    }

    /**
     *  Conditions for Rule activation
     */
    @Condition
    public boolean inAlarm() {
        // Given the State class we need to take into consideration the 3 different types
        for (Route.RouteTypeRules.TypeRule.State state: rule.getPredicate()) {
            // Every state in the predicate must hold. The first one that fails returns false, and
            // a state whose type is none of the three checked here passes.
            if (state.getType().equals("boolean")
                    && ((Boolean)rulesMap.get(state.getVar())) != ((Boolean)state.getValue()))
                return false;
            // A "date" state holds while the interval since the stored date is below the value
            // scaled by 1000, so a value of 30 is compared against 30000.
            if (state.getType().equals("date")
                    && CalendarUtils.timeIntervalSinceNow(((Date)rulesMap.get(state.getVar()))) >= (((Integer)state.getValue()).intValue()*1000L))
                return false;
            // A "number" state compares the variable. With ">" it holds when that is
            // greater than the value, otherwise when it is below; e.g. variable 13 against value 12
            // holds only for ">".
            if (state.getType().equals("number")
                    && (state.getCondition().equals(">") ? ((Integer)rulesMap.get(state.getVar())).intValue() <= ((Integer)state.getValue()).intValue() : ((Integer)rulesMap.get(state.getVar())).intValue() >= ((Integer)state.getValue()).intValue()))
                return false;
        }
        // An empty predicate list makes the rule active.
        return true;
    }

    /**
     *  Action taken when Rule is deemed active.  In this case give the download action for the Route Pulse.
     */
    @Action
    public void setDownloadAction() {
        // The fact is used as an ordinal, so it must stay within the enum's range, and reordering
        // the enum changes which action a fact selects.
        summary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.values()[rule.getFact()]);
        summary.setRuleSuccesful(true);
    }

    /**
     *  Action taken when Rule is deemed active.  In this case give the Checked status for the Route Pulse.
     */
    @Action
    public void setCheckedStatus() {
        // This always sets the second checked-status constant.
        summary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.values()[1]);
    }

    /**
     * Priority for execution of the Rule.  In our case, highest priority matters most.
     */
    @Priority
    public int getPriority() {
        // The grade is scaled and truncated, e.g. 0.75 gives 750. Grades closer than 0.001 can
        // share a priority, and a rule not yet set gets 0.
        return rule != null ? (int)(rule.getGrade()*1000.0f) : 0;
    }
}
