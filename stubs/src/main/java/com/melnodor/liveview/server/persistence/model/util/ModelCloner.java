// Stand-in for the host server's class com.melnodor.liveview.server.persistence.model.util.ModelCloner.
package com.melnodor.liveview.server.persistence.model.util;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.persistence.model.BaseModel;

/**
 * Makes independent copies of models, so a store hands out no object it keeps using.
 */
public interface ModelCloner {

    <T extends BaseModel> T clone(T model) throws LiveViewException;
}
