/*
 * Decides whether a model matches a search query, reading each property through the supplied
 * ModelPropertyAccessor. The constructor groups the query's conditions by property name, and
 * isAcceptable then checks every group against one model. Conditions that share a name are ORed.
 * Different names are ANDed. A null query or one with no conditions leaves no groups, so every
 * model is accepted.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SearchQueryExecutor {

    private SearchQuery query;
    private ModelPropertyAccessor propertyAccessor;
    /**
     * Property name mapped to the evaluators for every condition on that name, in query order;
     * filled once by parse and only read afterwards.
     */
    private Map<String, List<OperatorEvaluator>> evaluators;

    SearchQueryExecutor(SearchQuery query, ModelPropertyAccessor propertyAccessor) {
        this.query = query;
        this.propertyAccessor = propertyAccessor;
        this.evaluators = new HashMap<>();

        parse();
    }

    /**
     * Example: conditions (status = A), (status = B), (size > 3) give two keys, status with two
     * evaluators and size with one.
     */
    private void parse() {
        if (query == null || query.getConditions().isEmpty()) {
            return;
        }

        for (SearchCondition param : query.getConditions()) {
            String name = param.getName();
            List<OperatorEvaluator> opEvaluators = evaluators.get(name);
            if (opEvaluators == null) {
                opEvaluators = new LinkedList<>();
                evaluators.put(name, opEvaluators);
            }

            opEvaluators.add(new OperatorEvaluator(param));
        }
    }

    /**
     * Returns false at the first property group in which no evaluator matches, and true when every
     * group has a match or there are no groups; an exception from an evaluator propagates to the
     * caller.
     */
    boolean isAcceptable(BaseModel data) throws Exception{
        for (List<OperatorEvaluator> opEvaluators : evaluators.values()) {
            boolean ok = false;
            for (OperatorEvaluator operatorEvaluator : opEvaluators) {
                // The || short-circuits, so once one condition in the group matches, the later
                // ones are not evaluated for this model.
                ok = ok || operatorEvaluator.evaluate(data);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * An inner class so that it uses the enclosing executor's propertyAccessor to read the model's
     * value.
     */
    class OperatorEvaluator {

        SearchCondition parameter;

        OperatorEvaluator(SearchCondition parameter) {
            this.parameter = parameter;
        }

        /**
         * Compares the model's property value with the condition value using the condition's
         * operator; both values may be null, and only the listed operators are handled.
         */
        @SuppressWarnings("unchecked")
        public boolean evaluate(BaseModel data) throws Exception {
            Object inValue = propertyAccessor.get(data, parameter.getName());
            switch (parameter.getOperator()) {
                case EQUAL_TO:
                    // Two nulls count as equal, while exactly one null never does.
                    if (inValue == null && parameter.getValue() == null) {
                        return true;
                    } else if (inValue != null && parameter.getValue() != null) {
                        // With an enum condition value, both sides are compared by their
                        // String.valueOf text, so two enums of different types but the same text
                        // are equal; a non-enum property value never matches.
                        if (parameter.getValue().getClass().isEnum()) {
                            if (inValue.getClass().isEnum()) {
                                return String.valueOf(inValue).equals(String.valueOf(parameter.getValue()));
                            } else {
                                return false;
                            }
                        } else {
                            return inValue.equals(parameter.getValue());
                        }
                    } else {
                        return false;
                    }
                case NOT_EQUAL_TO:
                    if (inValue == null && parameter.getValue() == null) {
                        return false;
                    } else if (inValue != null && parameter.getValue() != null) {
                        // Mirrors EQUAL_TO except that a non-enum property value against an enum
                        // condition value also yields false, and exactly one null yields true.
                        if (parameter.getValue().getClass().isEnum()) {
                            if (inValue.getClass().isEnum()) {
                                return !String.valueOf(inValue).equals(String.valueOf(parameter.getValue()));
                            } else {
                                return false;
                            }
                        } else {
                            return !inValue.equals(parameter.getValue());
                        }
                    }  else {
                        return true;
                    }
                case IN:
                    // The condition value must be a Collection; a non-collection value fails here
                    // with a ClassCastException.
                    Collection<Object> pValueList = (Collection<Object>) parameter.getValue();
                    if (pValueList == null || pValueList.isEmpty()) {
                        throw new IllegalArgumentException("No values specified for IN operator for " + parameter.getName());
                    } else {
                        // Membership uses the collection's contains, so a null property value
                        // matches only if the collection holds null.
                        return pValueList.contains(inValue);
                    }
                case GREATER_THAN:
                    // Both sides are widened to double, so an Integer 5 and a Long 3 compare as
                    // 5.0 > 3.0; any null or non-numeric side makes all four range operators
                    // return false.
                    if (inValue instanceof Number && parameter.getValue() instanceof Number) {
                        double inDblValue = ((Number)inValue).doubleValue();
                        double paramDblValue = ((Number)parameter.getValue()).doubleValue();
                        return inDblValue > paramDblValue;
                    } else {
                        return false;
                    }
                case GREATER_THAN_EQUAL_TO:
                    if (inValue instanceof Number && parameter.getValue() instanceof Number) {
                        double inDblValue = ((Number)inValue).doubleValue();
                        double paramDblValue = ((Number)parameter.getValue()).doubleValue();
                        return inDblValue >= paramDblValue;
                    } else {
                        return false;
                    }
                case LESS_THAN:
                    if (inValue instanceof Number && parameter.getValue() instanceof Number) {
                        double inDblValue = ((Number)inValue).doubleValue();
                        double paramDblValue = ((Number)parameter.getValue()).doubleValue();
                        return inDblValue < paramDblValue;
                    } else {
                        return false;
                    }
                case LESS_THAN_EQUAL_TO:
                    if (inValue instanceof Number && parameter.getValue() instanceof Number) {
                        double inDblValue = ((Number)inValue).doubleValue();
                        double paramDblValue = ((Number)parameter.getValue()).doubleValue();
                        return inDblValue <= paramDblValue;
                    } else {
                        return false;
                    }
            }

            // Reached only by operators that no case above handles.
            throw new UnsupportedOperationException(parameter.getOperator() + " not supported yet");
        }

    }
}
