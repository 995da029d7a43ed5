/*
 * Managed record that maps a page to a linkage from a source card to a target card, on top of the
 * inherited ogElem fields. All four keys begin with pageId, so each keyed lookup is scoped to one
 * page. The keys are non-unique, so a page can hold several linkages between the same pair of
 * cards.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10.dtm.model;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

@Managed
@KeyList(
    keys = {

        @Key(name = "linkagesByPageId", fields = { "pageId" }, mutable = true, unique = false, ordered = true),
        @Key(name = "linkagesByPageId_SourceCardId", fields = { "pageId", "sourceCardId" }, mutable = true, unique = false, ordered = true),
        @Key(name = "linkagesByPageId_TargetCardId", fields = { "pageId", "targetCardId" }, mutable = true, unique = false, ordered = true),
        @Key(name = "linkagesByPageId_SourceCardId_TargetCardId", fields = { "pageId", "sourceCardId", "targetCardId" }, mutable = true, unique = false, ordered = true)

    })
/**
 *
 * Stores information about the mapping between a page and a linkage in a particular card
 *
 */
public class LVWebPageSpecificLinkageSTM extends LVWebBaseMetaDataSTM {
    public String pageId;
    public String sourceCardId;
    public String targetCardId;

    public LVWebPageSpecificLinkageSTM(String id) {
        super(id);
    }

    // Output lists the same fields as the parent's, under this class's name. pageId, sourceCardId
    // and targetCardId do not appear.
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(LVWebPageSpecificLinkageSTM.class.getSimpleName()).append(" [").
            append("id=").append(id).
            append(", name=").append(name).
            append(", author=").append(author).
            append(", ogElemId=").append(ogElemId).
            append(", ogElemModifiedDate=").append(ogElemModifiedDate).
            append("]");

        return builder.toString();
    }
}
