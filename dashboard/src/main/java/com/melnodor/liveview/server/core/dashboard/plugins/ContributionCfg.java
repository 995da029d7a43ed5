/*
 * Identifies a plugin contribution by a TYPE and a subtype string, read from and written to JSON.
 * TYPE maps each constant to its lowercase name through toValue and back through forValue, so JSON
 * carries names such as "route". Because equals and hashCode agree, a ContributionCfg can serve as
 * a key in hash maps and sets.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A contribution of a plugin: its type and its subtype, the name the contribution is known by.
 * Equality and hash use only type and subtype.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContributionCfg {

    /**
     * In JSON a type is written as its lowercase name, such as "visualization" or
     * "header_decorator".
     */
    public static enum TYPE {
        ACTION, VISUALIZATION, HEADER_DECORATOR, PAGE_DECORATOR, CARD_DECORATOR, ROUTE;

        @JsonValue
        public String toValue() {
            return name().toLowerCase();
        }

        /**
         * The match ignores case, so "Route" and "ROUTE" both give ROUTE. Null or any other text
         * throws IllegalArgumentException, which stops the JSON from being read.
         */
        @JsonCreator
        public static TYPE forValue(String value) {
            for (TYPE type : values()) {
                if (type.toValue().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException(String.format("Unknown contribution type [%s]", value));
        }
    }

    private TYPE type;

    private String subType;

    /**
     * Lets Jackson create the object before the setters fill it.
     */
    public ContributionCfg() {
    }

    public ContributionCfg(TYPE type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null parts count as 0, so a config with neither field set hashes to 31 * (31 * 1 + 0) +
        // 0 = 961.
        result = prime * result + ((subType == null) ? 0 : subType.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class check, so an instance of a subclass never equals a plain ContributionCfg.
        if (getClass() != obj.getClass()) return false;
        ContributionCfg other = (ContributionCfg) obj;
        if (subType == null) {
            if (other.subType != null) return false;
        } else if (!subType.equals(other.subType)) return false;
        // Enum constants compare by identity, and two null types count as equal.
        return type == other.type;
    }
}
