/*
 * Maps each model between the persistence-layer and dashboard BaseModel forms: parse yields the
 * dashboard form, convert yields the persistence form.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.server.persistence.model.BaseModel;

public interface LDMModelToLVWebModelTranslator
{

    com.melnodor.liveview.server.core.dashboard.models.BaseModel parse(BaseModel model);

    BaseModel convert(com.melnodor.liveview.server.core.dashboard.models.BaseModel model);

}
