/*
 * Filters metadata elements one at a time for a Subject. The constructor fixes the subject and the
 * permission set, and visit keeps or withholds each element by building a LiveViewWebPermission
 * from the element's deduced resource type, those permissions and its id.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;

import org.apache.shiro.subject.Subject;

public class PermissionCheckVisitor<T extends BaseModel> implements VisitableCloseableIterator.Visitor<T> {
    private Subject subject;
    private Permissions permissions;

    public PermissionCheckVisitor(Subject subject, Permissions permissions) {
        this.subject = subject;
        this.permissions = permissions;
    }

    @Override
    public T visit(T element) throws IOException {
        // Return all elements if not authenticated.
        if (!subject.isAuthenticated()) {
            // Unauthenticated subjects skip the permission check entirely.
            return element;
        }

        // Check if the permission is right
        if (subject.isPermitted(new LiveViewWebPermission(ResourceType.deduce(element), permissions, element.getId()))) {
            // Any other outcome, including a denied check, yields null.
            return element;
        }

        // By default block read access
        return null;
    }
}
