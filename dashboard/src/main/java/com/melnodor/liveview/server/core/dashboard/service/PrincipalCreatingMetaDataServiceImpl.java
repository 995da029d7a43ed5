/*
 * Makes every metadata read set up the calling user on first use. Before any of the five load
 * operations hands off to the personalized parent service, the caller's identity id is looked up
 * among stored permission records. If none is found, the template principal's data is copied to
 * that id. The copy runs a CopyPrincipalJob against a separate parent-type service that shares
 * this instance's store factory, acting through an in-memory subject that answers permission
 * queries with true. A lock shared by all callers of one instance serializes creation, so start
 * must run before any load.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.impl.CopyPrincipalJob;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Permission;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrincipalCreatingMetaDataServiceImpl extends PersonalizedMetaDataServiceImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrincipalCreatingMetaDataServiceImpl.class);

    /**
     * Name of the principal whose data seeds new users; when null, setup is switched off and loads
     * go straight to the parent.
     */
    private String templatePrincipal;
    /**
     * Created in start and shared by every thread using this instance, so two first requests for
     * the same new user cannot both run the copy.
     */
    private Lock userLock;

    @Override
    public void start() throws MetaDataException {
        super.start();
        templatePrincipal = LVWebProperties.TEMPLATE_PRINCIPAL;
        userLock = new ReentrantLock();
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject, ResourceType resourceType) throws MetaDataException {
        // Setup runs before delegation so the parent's query already sees the copied records for a
        // first-time user; the other load methods follow the same order.
        createIfNeeded(subject);
        return super.loadAll(subject, resourceType);
    }

    @Override
    public <T extends BaseModel> T loadById(Subject subject, ResourceType resourceType, String id)
            throws MetaDataException, UnauthorizedException {
        createIfNeeded(subject);
        return super.loadById(subject, resourceType, id);
    }

    @Override
    public <T extends BaseModel> T loadShellById(Subject subject, ResourceType resourceType, String id)
            throws MetaDataException, UnauthorizedException {
        createIfNeeded(subject);
        return super.loadShellById(subject, resourceType, id);
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> load(Subject subject, ResourceType resourceType, SearchQuery query)
            throws MetaDataException {
        createIfNeeded(subject);
        return super.load(subject, resourceType, query);
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> loadShells(Subject subject, ResourceType resourceType, SearchQuery query)
            throws MetaDataException {
        createIfNeeded(subject);
        return super.loadShells(subject, resourceType, query);
    }

    private void createIfNeeded(Subject subject) throws MetaDataException {
        // The null check comes first so no identity lookup or storage query is made when no
        // template is configured.
        if (templatePrincipal != null) {
            Identity identity = getIdentity(subject);
            // This unlocked check lets the common case, a user who already exists, skip waiting on
            // the lock.
            if (!doesPrincipalsExist(Arrays.asList(identity.getId()))) {
                try {
                    userLock.lock();
                    // Rechecked under the lock because another thread may have created the same
                    // user between the first check and acquiring the lock; without it the template
                    // could be copied twice.
                    if (!doesPrincipalsExist(Arrays.asList(identity.getId()))) {
                        createPrincipal(templatePrincipal, identity.getId());
                    }
                } finally {
                    userLock.unlock();
                }
            }
        }
    }

    /**
     * Reports whether the permission store holds at least one matching record; storage and close
     * failures become a MetaDataException naming the ids searched.
     */
    private boolean doesPrincipalsExist(Collection<?> identities) throws MetaDataException {
        try {
            SearchQuery searchQuery = new SearchQuery();
            for (Object identity : identities) {
                // Adds one EQUAL_TO condition per entry; callers here pass a single id, so for id
                // u1 the query is principal = u1.
                searchQuery.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity);
            }

            try (CloseableIterator<Permission> results = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(searchQuery)) {
                // Only existence matters, so the iterator is closed right after hasNext without
                // reading any record.
                return results.hasNext();
            }
        } catch (StorageException | IOException e) {
            throw new MetaDataException(String.format("could not determine if %s exists", identities), e);
        }
    }

    /**
     * A JobException from the copy is wrapped, and the helper service is stopped in finally
     * whether or not the copy succeeds.
     */
    private void createPrincipal(String source, String destination) throws MetaDataException {
        // A plain parent-type service rather than this one, so loads the job makes through it skip
        // createIfNeeded.
        PersonalizedMetaDataServiceImpl metaDataService = new PersonalizedMetaDataServiceImpl();
        // Set before start, so the helper reads and writes the same stores this instance uses.
        metaDataService.setPersistentStoreFactory(storeFactory);
        try {
            metaDataService.start();
            CopyPrincipalJob job = new CopyPrincipalJob();
            job.setSourceUser(source);
            job.setDestinationUser(destination);
            job.setLogger(LOGGER);
            job.setPersistentStoreFactory(storeFactory);
            job.setMetaDataService(metaDataService);
            // The job acts as the destination user, and permission checks made through this
            // subject pass even though that user has no permissions yet.
            job.setSubject(new CopyPrincipalJobSubject(destination));

            // Runs on the calling thread while userLock is still held.
            job.call();
        } catch (JobException e) {
            throw new MetaDataException(e);
        } finally {
            metaDataService.stop();
        }
    }

    /**
     * Subject that goes with the CopyPrincipalJob created by PrincipalCreatingMetaDataService
     */
    private class CopyPrincipalJobSubject implements Subject {
        private String user;
        private PrincipalCollection principals;

        CopyPrincipalJobSubject(String user) {
            this.user = user;
            // The only principal is the destination id, tagged with a fixed realm name;
            // getPrincipal returns it as the primary principal.
            this.principals = new SimplePrincipalCollection(Arrays.asList(this.user), "principal_creating_meta_data_service");
        }

        @Override
        public Object getPrincipal() {
            return getPrincipals().getPrimaryPrincipal();
        }

        @Override
        public PrincipalCollection getPrincipals() {
            return this.principals;
        }

        /**
         * Every isPermitted and isPermittedAll variant answers true; the array forms give one true
         * per request, so three strings give {true, true, true}.
         */
        @Override
        public boolean isPermitted(String permission) {
            return true;
        }

        @Override
        public boolean isPermitted(org.apache.shiro.authz.Permission permission) {
            return true;
        }

        @Override
        public boolean[] isPermitted(String... permissions) {
            boolean[] permits = new boolean[permissions.length];
            Arrays.fill(permits, true);
            return permits;
        }

        @Override
        public boolean[] isPermitted(List<org.apache.shiro.authz.Permission> permissions) {
            boolean[] permits = new boolean[permissions.size()];
            Arrays.fill(permits, true);
            return permits;
        }

        @Override
        public boolean isPermittedAll(String... permissions) {
            return true;
        }

        @Override
        public boolean isPermittedAll(Collection<org.apache.shiro.authz.Permission> permissions) {
            return true;
        }

        /**
         * The check methods throw nothing, so every permission and role check passes.
         */
        @Override
        public void checkPermission(String permission) throws AuthorizationException {

        }

        @Override
        public void checkPermission(org.apache.shiro.authz.Permission permission) throws AuthorizationException {

        }

        @Override
        public void checkPermissions(String... permissions) throws AuthorizationException {

        }

        @Override
        public void checkPermissions(Collection<org.apache.shiro.authz.Permission> permissions) throws AuthorizationException {

        }

        /**
         * Role queries report no roles: hasRole and hasAllRoles give false, and hasRoles gives
         * null rather than an array.
         */
        @Override
        public boolean hasRole(String roleIdentifier) {
            return false;
        }

        @Override
        public boolean[] hasRoles(List<String> roleIdentifiers) {
            return null;
        }

        @Override
        public boolean hasAllRoles(Collection<String> roleIdentifiers) {
            return false;
        }

        @Override
        public void checkRole(String roleIdentifier) throws AuthorizationException {

        }

        @Override
        public void checkRoles(Collection<String> roleIdentifiers) throws AuthorizationException {

        }

        @Override
        public void checkRoles(String... roleIdentifiers) throws AuthorizationException {

        }

        @Override
        public void login(AuthenticationToken token) throws AuthenticationException {

        }

        /**
         * Reports itself as authenticated without any login; login and logout do nothing.
         */
        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public boolean isRemembered() {
            return false;
        }

        /**
         * No session exists; both getSession forms return null, even when create is true.
         */
        @Override
        public Session getSession() {
            return null;
        }

        @Override
        public Session getSession(boolean create) {
            return null;
        }

        @Override
        public void logout() {

        }

        /**
         * Neither execute form runs the given task, and associateWith returns null.
         */
        @Override
        public <V> V execute(Callable<V> callable) throws ExecutionException {
            return null;
        }

        @Override
        public void execute(Runnable runnable) {

        }

        @Override
        public <V> Callable<V> associateWith(Callable<V> callable) {
            return null;
        }

        @Override
        public Runnable associateWith(Runnable runnable) {
            return null;
        }

        /**
         * Run-as has no effect: runAs does nothing, isRunAs is false, and the previous and
         * released principal collections are null.
         */
        @Override
        public void runAs(PrincipalCollection principals) throws NullPointerException, IllegalStateException {

        }

        @Override
        public boolean isRunAs() {
            return false;
        }

        @Override
        public PrincipalCollection getPreviousPrincipals() {
            return null;
        }

        @Override
        public PrincipalCollection releaseRunAs() {
            return null;
        }
    }
}
