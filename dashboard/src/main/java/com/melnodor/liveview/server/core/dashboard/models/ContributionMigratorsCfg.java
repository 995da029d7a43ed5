/*
 * Contribution configuration that also carries a list of migrator names. equals and hashCode use
 * only the inherited type and sub-type, so two instances with different migrator lists are equal
 * and land in the same hash bucket.
 */
package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnodor.liveview.server.core.dashboard.plugins.ContributionCfg;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContributionMigratorsCfg
        extends ContributionCfg
{
    /**
     * The array is stored and returned as the same instance, without a copy.
     */
    private String[] migrators;

    public ContributionMigratorsCfg()
    {
    }

    public ContributionMigratorsCfg(ContributionCfg.TYPE type, String subType)
    {
        super(type, subType);
    }

    public String[] getMigrators()
    {
        return migrators;
    }

    public void setMigrators(String[] migrators)
    {
        this.migrators = migrators;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses only sub-type and type, matching equals, so equal objects always get equal hashes.
        result = prime * result + ((getSubType() == null) ? 0 : getSubType().hashCode());
        result = prime * result + ((getType() == null) ? 0 : getType().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match: this is never equal to a plain ContributionCfg with the same type and
        // sub-type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ContributionCfg other = (ContributionCfg) obj;
        if (getSubType() == null) {
            if (other.getSubType() != null) {
                return false;
            }
        } else if (!getSubType().equals(other.getSubType())) {
            return false;
        }
        // Identity comparison, since the type values are enum constants.
        if (getType() != other.getType()) {
            return false;
        }
        return true;
    }
}
