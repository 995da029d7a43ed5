/*
 * Checks objects in memory against a SearchQuery by reading each condition's field through the
 * ObjectPropertyAccessor and applying its operator. The constructor groups the query's conditions
 * by field name, one OperatorEvaluator per condition. isAcceptable accepts a candidate only when
 * every name group has at least one matching condition, so conditions on the same field are ORed
 * and different fields are ANDed. A null query, or one with no conditions, leaves the map empty,
 * so every candidate is accepted.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm;

import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class LDMSearchQueryExecutor<T> {
    private SearchQuery query;
    private ObjectPropertyAccessor<T> propertyAccessor;
    /**
     * Example: status=A, status=B and size>10 give {status:[=A,=B], size:[>10]}, so a candidate
     * passes when its status is A or B and its size is above 10.
     */
    private Map<String, List<OperatorEvaluator>> fieldNameToEvaluators;

    LDMSearchQueryExecutor(SearchQuery query, ObjectPropertyAccessor<T> propertyAccessor) {
        this.query = query;
        this.propertyAccessor = propertyAccessor;
        this.fieldNameToEvaluators = new HashMap<>();
        parse();
    }

    private void parse() {
        // Grouping happens once, here; later changes to the query object do not reach an executor
        // that already exists.
        if (query != null && !query.getConditions().isEmpty()) {
            // group by name
            for (SearchCondition param : query.getConditions()) {
                String name = param.getName();

                // The list is created on the first condition with a given name, so later
                // conditions on that name join the same OR group. No group is ever left empty.
                List<OperatorEvaluator> opEvaluators = fieldNameToEvaluators.get(name);
                if (opEvaluators == null) {
                    opEvaluators = new LinkedList<OperatorEvaluator>();
                    fieldNameToEvaluators.put(name, opEvaluators);
                }

                opEvaluators.add(new OperatorEvaluator(param));
            }
        }
    }

    /**
     * Checks if the passed in object fits the search query conditions.
     * Provided search query can be null, in which case we assume the object to be a possible match.
     * 
     * @param candidate object to evaluate
     * @return true if the object matches the query or if search query is null, false otherwise
     * @throws Exception with an internal complication
     */
    boolean isAcceptable(T candidate) throws Exception {
        // Name groups are visited in HashMap order, which is unspecified. Evaluation stops at the
        // first group with no match, so later groups' fields are never read.
        for (Map.Entry<String, List<OperatorEvaluator>> entry : fieldNameToEvaluators.entrySet()) {
            if (!isAcceptableAsOR(candidate, entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns at the first matching condition, so a later condition that would throw is not
     * reached when an earlier one already matched.
     */
    private boolean isAcceptableAsOR(T candidate, List<OperatorEvaluator> evaluators) throws Exception {
        for (OperatorEvaluator evaluator : evaluators) {
            if (evaluator.evaluate(candidate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This is an inner class rather than a static one so that evaluate can use the enclosing
     * executor's propertyAccessor.
     */
    class OperatorEvaluator {
        SearchCondition parameter;

        OperatorEvaluator(SearchCondition parameter) {
            this.parameter = parameter;
        }

        public boolean evaluate(T candidate) throws Exception {
            // The property is read again for every evaluator, so a field with three ORed
            // conditions may be read up to three times.
            Object inValue = propertyAccessor.get(candidate, this.parameter.getName());

            // IN_VALUE OP PARAM VALUE
            switch (this.parameter.getOperator()) {
                case EQUAL_TO:
                {
                    // Two nulls count as equal. A single null never equals anything.
                    if (inValue == null && this.parameter.getValue() == null) {
                        return true;
                    }

                    if (inValue == null || this.parameter.getValue() == null) {
                        return false;
                    }

                    // An enum parameter is matched against an enum value by their toString forms,
                    // not by identity. Two different enum types with the same constant text
                    // therefore compare as equal.
                    if (this.parameter.getValue().getClass().isEnum()) {
                        if (inValue.getClass().isEnum()) {
                            return String.valueOf(inValue).equals(String.valueOf(this.parameter.getValue()));
                        }
                        return false;
                    }

                    // This uses plain equals, with no numeric widening: an Integer 1 does not
                    // equal a Long 1.
                    return inValue.equals(this.parameter.getValue());
                }
                case NOT_EQUAL_TO:
                {
                    // The null handling is the exact negation of EQUAL_TO: two nulls are not
                    // unequal, and one null is always unequal.
                    if (inValue == null && this.parameter.getValue() == null) {
                        return false;
                    }

                    if (inValue == null || this.parameter.getValue() == null) {
                        return true;
                    }

                    // An enum parameter never equals a non-enum value, so the two are not equal.
                    if (this.parameter.getValue().getClass().isEnum()) {
                        if (inValue.getClass().isEnum()) {
                            return !String.valueOf(inValue).equals(String.valueOf(this.parameter.getValue()));
                        }
                        return true;
                    }

                    return !(inValue.equals(this.parameter.getValue()));
                }

                case IN:
                    // The parameter value must be a Collection. Any other type fails this
                    // unchecked cast with a ClassCastException.
                    @SuppressWarnings("unchecked")
                    final Collection<Object> pValueList = (Collection<Object>)this.parameter.getValue();
                    // An empty or missing list is treated as a malformed condition, not as a
                    // non-match, so the whole isAcceptable call throws.
                    if (pValueList == null || pValueList.isEmpty()) {
                        throw new IllegalArgumentException("No values specified for IN operator for " + this.parameter.getName());
                    }

                    // Membership uses the collection's own contains, with none of the
                    // enum-to-string matching that EQUAL_TO applies.
                    return pValueList.contains(inValue);

                // In all four ordering operators, a null or non-numeric value on either side is a
                // non-match rather than an error.
                case GREATER_THAN:
                    if (!(inValue instanceof Number)) {
                        return false;
                    }

                    if (!(this.parameter.getValue() instanceof Number)) {
                        return false;
                    }

                    {
                        // Both sides are widened to double, so mixed types compare by value: an
                        // Integer 5 is greater than a Long 4. Longs beyond 2^53 can lose
                        // precision.
                        final double inDblValue = ((Number)inValue).doubleValue();
                        final double paramDblValue = ((Number)this.parameter.getValue()).doubleValue();
                        return (inDblValue > paramDblValue);
                    }

                case GREATER_THAN_EQUAL_TO:
                    if (!(inValue instanceof Number)) {
                        return false;
                    }

                    if (!(this.parameter.getValue() instanceof Number)) {
                        return false;
                    }

                    {
                        final double inDblValue = ((Number)inValue).doubleValue();
                        final double paramDblValue = ((Number)this.parameter.getValue()).doubleValue();
                        return (inDblValue >= paramDblValue);
                    }

                case LESS_THAN:
                    if (!(inValue instanceof Number)) {
                        return false;
                    }

                    if (!(this.parameter.getValue() instanceof Number)) {
                        return false;
                    }

                    {
                        final double inDblValue = ((Number)inValue).doubleValue();
                        final double paramDblValue = ((Number)this.parameter.getValue()).doubleValue();
                        return (inDblValue < paramDblValue);
                    }

                case LESS_THAN_EQUAL_TO:
                    if (!(inValue instanceof Number)) {
                        return false;
                    }

                    if (!(this.parameter.getValue() instanceof Number)) {
                        return false;
                    }

                    {
                        final double inDblValue = ((Number)inValue).doubleValue();
                        final double paramDblValue = ((Number)this.parameter.getValue()).doubleValue();
                        return (inDblValue <= paramDblValue);
                    }

                // Any operator not listed here, including any added later, throws at evaluation
                // time, not when the query is parsed.
                default:
                    throw new UnsupportedOperationException(this.parameter.getOperator() + " not supported yet");
            }
        }
    }
}
