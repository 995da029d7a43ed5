package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;

import org.apache.shiro.subject.Subject;

/**
 * Indicates that a subject is simulated i.e as if the principal has logged on and acting on behalf of the principal
 *
 */
public interface SimulatedSubject extends Subject {
   /**
    * Registers permissions on one resource for the simulated principal. Deregistration takes no
    * permissions, so it applies to the resource as a whole.
    */
   void registerPermission(ResourceType rType, String resourceId, Permissions ...permissions);
   void deregisterPermission(ResourceType rType, String resourceId);
}
