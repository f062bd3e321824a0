package com.melvenia.iAlert.routes.rules;

import com.melvenia.iAlert.routes.Route;

import java.util.Comparator;

/**
 *  Comparator class for sorting Rules based on their grade.  In this case, highest grade comes first.
 */

public class RuleComparator implements Comparator<Route.RouteTypeRules.TypeRule> {

    public RuleComparator() {}

    @Override
    public int compare(Route.RouteTypeRules.TypeRule rule1, Route.RouteTypeRules.TypeRule rule2) {
        // Higher grade sorts first. Equal grades, or a NaN on either side, compare as 0.
        if (rule1.getGrade() > rule2.getGrade()) return -1;
        if (rule1.getGrade() < rule2.getGrade()) return 1;
        return 0;
    }
}
