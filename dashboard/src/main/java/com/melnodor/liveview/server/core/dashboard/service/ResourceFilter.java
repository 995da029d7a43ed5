package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.BaseNamedModel;
import com.melnodor.liveview.server.core.dashboard.models.Card;
import com.melnodor.liveview.server.core.dashboard.models.Dashboard;
import com.melnodor.liveview.server.core.dashboard.models.Linkage;
import com.melnodor.liveview.server.core.dashboard.models.Page;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

public class ResourceFilter {

	/**
	 * parse passes this to String.split as a regex; "/" has no special meaning there, so it splits
	 * literally.
	 */
	public static String SEPERATOR = "/";

	private Subject subject;

	private MetaDataService metaDataService;

	/**
	 * Serves both as the type set used for a "*" type token and as the whitelist that parse checks
	 * an explicitly named type against.
	 */
	private Collection<ResourceType> defaultResourceTypes;

	public static final String getHelpText(ResourceType[] rTypes) {
		StringBuilder sb = new StringBuilder("The filter to find resource(s). Can be either * or ");
		if (rTypes == null) rTypes = ResourceType.values();
		for (int i = 0; i < rTypes.length; i++) {
			sb.append(String.valueOf(rTypes[i]).toLowerCase());
			if ((i + 1) < rTypes.length)
				sb.append("|");
		}
		sb.append("/*|<regular_expression>");
		sb.append("<");
		sb.append("/*");
		sb.append("|/**/*");
		sb.append(">");
		return sb.toString();
	}

	/**
	 * Defaults the allowed types to those returned by ResourceType.valuesSupporting(PERSISTABLE).
	 */
	public ResourceFilter(Subject subject, MetaDataService metaDataService) {
		this(subject, metaDataService,
				Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)));
	}

	public ResourceFilter(Subject subject, MetaDataService metaDataService,
			Collection<ResourceType> defaultResourceTypes) {
		this.subject = subject;
		this.metaDataService = metaDataService;
		this.defaultResourceTypes = defaultResourceTypes;
	}

	public ResourceIterator getResources(String filter)
			throws IllegalArgumentException {
		return getResources(parse(filter));
	}

	/**
	 * The flags are ORed with those parsed from the filter, so these parameters can add child
	 * levels but never remove ones the filter asked for.
	 */
	public ResourceIterator getResources(String filter, boolean includeChildren, boolean includeGrandChildren)
			throws IllegalArgumentException {
		FilterSpec spec = parse(filter);
		spec.includeChildren = spec.includeChildren || includeChildren;
		spec.includeGrandChildren = spec.includeGrandChildren || includeGrandChildren;
		return getResources(spec);
	}

	/**
	 * An id or name pattern needs exactly one type, because with several types there is no way to
	 * tell which type an id belongs to.
	 */
	private ResourceIterator getResources(FilterSpec spec) {
		if ("*".equals(spec.idOrNamePattern)) {
			return getResources(spec.rTypes, spec.includeChildren, spec.includeGrandChildren);
		} else {
			if (spec.rTypes.size() == 1) {
				// try id first
				try {
					// make sure it is a valid UUID
					UUID.fromString(spec.idOrNamePattern);
					return getResourcesUsingId(spec.rTypes.iterator().next(), spec.idOrNamePattern,
							spec.includeChildren, spec.includeGrandChildren);
				} catch (IllegalArgumentException e) {
					// something wrong with UUID string, try number then
					try {
						// A numeric value such as "42" is also treated as an id. A value such as
						// "Sales.*" fails both parses and falls through to name matching. An id
						// that parses but is not found gives an empty result and is never retried
						// as a name.
						Long.parseLong(spec.idOrNamePattern);
						return getResourcesUsingId(spec.rTypes.iterator().next(), spec.idOrNamePattern,
								spec.includeChildren, spec.includeGrandChildren);
					} catch (NumberFormatException ne) {
						// one resource object cannot match more than one name,
						// no point in combining multiple rTypes, carry on
						return getResourcesUsingName(spec.rTypes.iterator().next(), spec.idOrNamePattern,
								spec.includeChildren, spec.includeGrandChildren);
					}
				}
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Convenience overload that streams all elements of one type.
	 */
	public ResourceIterator getResources(ResourceType rType, boolean includeChildren, boolean includeGrandChildren) {
		return getResources(Arrays.asList(new ResourceType[] { rType }), includeChildren, includeGrandChildren);
	}

	public ResourceIterator getResources(Collection<ResourceType> rTypes, boolean includeChildren,
			boolean includeGrandChildren) {
		// Nothing is loaded here; types are opened one by one as hasNext advances.
		return new MultiResourceTypeIterator(rTypes, includeChildren, includeGrandChildren);
	}

	public ResourceIterator getResourcesUsingId(ResourceType rType, String id, boolean includeChildren,
			boolean includeGrandChildren) {
		// A null id yields a placeholder iterator that reports one Resource with a null id for the
		// type, and no metadata is read.
		if (id == null) {
			return new SingleResourceTypeANYElementIterator(rType, includeChildren, includeGrandChildren);
		}
		try {
			// A found element is marked explicitly requested. A null result, an
			// UnauthorizedException or a MetaDataException all yield an empty iterator, so callers
			// cannot tell "missing" from "forbidden".
			BaseModel element = metaDataService.loadById(subject, rType, id);
			if (element == null) {
				return new EmptyResourceIterator();
			} else {
				return new SingleResourceTypeIterator(rType,
						new ListBasedCloseableIterator<BaseModel>(Arrays.asList(new BaseModel[] { element })),
						true, includeChildren, includeGrandChildren);
			}
		} catch (UnauthorizedException ae) {
			return new EmptyResourceIterator();
		} catch (MetaDataException ge) {
			return new EmptyResourceIterator();
		}
	}

	public ResourceIterator getResourcesUsingName(ResourceType rType, String namePattern, boolean includeChildren,
			boolean includeGrandChildren) {
		try {
			// An invalid regex throws PatternSyntaxException, which is not caught here and reaches
			// the caller as an IllegalArgumentException.
			final Pattern pattern = Pattern.compile(namePattern, Pattern.CASE_INSENSITIVE);
			CloseableIterator<BaseNamedModel> baseIterator = metaDataService.loadAll(subject, rType);
			VisitableCloseableIterator<BaseNamedModel> nameFilteredElementsIterator = new VisitableCloseableIterator<BaseNamedModel>(
					baseIterator, new VisitableCloseableIterator.Visitor<BaseNamedModel>() {
						// matches() must cover the whole name, so "dash" does not select
						// "dashboard" but "DASH.*" does because of CASE_INSENSITIVE. Elements
						// without a name never match.
						public BaseNamedModel visit(BaseNamedModel element) throws IOException {
							if (element.getName() == null) {
								return null;
							} else {
								return pattern.matcher(element.getName()).matches() ? element : null;
							}
						}
					});
			return new SingleResourceTypeIterator(rType, nameFilteredElementsIterator,
					true, includeChildren, includeGrandChildren);
		} catch (UnauthorizedException ae) {
			return new EmptyResourceIterator();
		} catch (MetaDataException ge) {
			return new EmptyResourceIterator();
		}
	}

	private FilterSpec parse(String filter) throws IllegalArgumentException {
		FilterSpec spec = new FilterSpec();
		if (filter == null) {
			spec.rTypes = defaultResourceTypes;
			spec.idOrNamePattern = "*";
		} else {
			String tokens[] = filter.split(SEPERATOR);
			if ("*".equals(tokens[0])) {
				spec.rTypes = defaultResourceTypes;
			} else {
				ResourceType rType = null;
				try {
					// Type names are upper-cased before lookup, so "Dashboard" and "dashboard"
					// both resolve. Any lookup failure is reported as an unknown type.
					rType = ResourceType.valueOf(tokens[0].toUpperCase());
				} catch (Exception e) {
					throw new IllegalArgumentException("Unknown resource type[" + tokens[0] + "]");
				}
				// A real type outside the allowed set is still rejected, with a different message.
				if (!ResourceType.contains(defaultResourceTypes, rType)) {
					throw new IllegalArgumentException("Unsupported resource type[" + rType + "]");
				}
				spec.rTypes = Arrays.asList(new ResourceType[] { rType });
			}
			// A missing second token means all elements of the type(s).
			spec.idOrNamePattern = (tokens.length > 1) ? tokens[1] : "*";
			if (tokens.length > 2) {
				if (tokens[2].equals("*")) {
					spec.includeChildren = true;
				} else if (tokens[2].equals("**")) {
					if (tokens.length <= 3) {
						throw new IllegalArgumentException("Invalid syntax for grand children resources");
					}
					if (tokens[3].equals("*")) {
						spec.includeChildren = true;
						spec.includeGrandChildren = true;
					} else {
						throw new IllegalArgumentException("Invalid syntax for grand children resources");
					}
				} else {
					throw new IllegalArgumentException("Invalid syntax for children resources");
				}
			}
		}
		return spec;
	}

	/**
	 * hasChildren and nextChild refer to the element most recently returned by next;
	 * isExplicitlyRequested tells whether that element was named by id or name rather than found
	 * by a "*" scan.
	 */
	public interface ResourceIterator extends CloseableIterator<Resource> {

		public boolean hasChildren() throws IOException;

		public ResourceIterator nextChild() throws IOException;
		
		public boolean isExplicitlyRequested(Resource resource) throws IOException;

	}

	/**
	 * Returned for missing, unauthorized or failed lookups, and installed by
	 * MultiResourceTypeIterator once all types are used up.
	 */
	private class EmptyResourceIterator implements ResourceIterator {

		public EmptyResourceIterator() {
			// do nothing
		}

		@Override
		public boolean hasNext() throws IOException {
			return false;
		}

		@Override
		public Resource next() throws IOException {
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasChildren() throws IOException {
			return false;
		}

		@Override
		public ResourceIterator nextChild() throws IOException {
			throw new NoSuchElementException();
		}

		@Override
		public void close() throws IOException {
			// do nothing
		}

		@Override
		public boolean isExplicitlyRequested(Resource resource) throws IOException {
			//return false because we really do not know  
			return false;
		}

	}

	/**
	 * Chains one SingleResourceTypeIterator per type in collection order. Elements from these are
	 * marked not explicitly requested.
	 */
	private class MultiResourceTypeIterator implements ResourceIterator {

		private Iterator<ResourceType> resourceTypeIterator;

		private boolean includeChildren;

		private boolean includeGrandChildren;

		private ResourceType currentRType;

		/**
		 * Null until the first hasNext, so next, hasChildren and nextChild must not be called
		 * before hasNext.
		 */
		private ResourceIterator singleResourceTypeIterator;

		public MultiResourceTypeIterator(Collection<ResourceType> rTypes, boolean includeChildren,
				boolean includeGrandChildren) {
			this.resourceTypeIterator = rTypes.iterator();
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}

		@Override
		public boolean hasNext() throws IOException {
			// Types without elements are passed over until one has a next element or none is left.
			while (singleResourceTypeIterator == null || !singleResourceTypeIterator.hasNext()) {
				if (singleResourceTypeIterator != null) {
					// Closing the exhausted per-type iterator before opening the next keeps at
					// most one loadAll stream open at a time.
					singleResourceTypeIterator.close();
				}
				if (resourceTypeIterator.hasNext()) {
					currentRType = resourceTypeIterator.next();
					try {
						singleResourceTypeIterator =  new SingleResourceTypeIterator(currentRType, metaDataService.loadAll(subject, currentRType),
								false, includeChildren, includeGrandChildren);
					} catch (MetaDataException e) {
						singleResourceTypeIterator = new EmptyResourceIterator();
					}
				} else {
					// After the last type, an empty iterator stays in place, so a later next
					// throws NoSuchElementException instead of dereferencing null.
					singleResourceTypeIterator = new EmptyResourceIterator();
					break;
				}
			}
			return singleResourceTypeIterator.hasNext();
		}

		@Override
		public Resource next() throws IOException {
			return singleResourceTypeIterator.next();
		}

		@Override
		public boolean hasChildren() throws IOException {
			return singleResourceTypeIterator.hasChildren();
		}

		@Override
		public ResourceIterator nextChild() throws IOException {
			return singleResourceTypeIterator.nextChild();
		}

		@Override
		public void close() throws IOException {
			// closes the per-type iterator in use, if any
			if (singleResourceTypeIterator != null) {
				// Earlier per-type iterators were already closed as hasNext moved past them.
				singleResourceTypeIterator.close();
			}
		}

		@Override
		public boolean isExplicitlyRequested(Resource resource) throws IOException {
			//return false because we really do not know  
			return false;
		}
	}

	/**
	 * Converts each loaded model into Resource(rType, id) and computes child iterators only on
	 * demand, for the current element.
	 */
	private class SingleResourceTypeIterator implements ResourceIterator {

		private ResourceType rType;

		private CloseableIterator<? extends BaseModel> elementIterator;

		private boolean explicitlyRequested;

		private BaseModel currentElement;

		private boolean includeChildren;

		private boolean includeGrandChildren;

		/**
		 * Null means the children of the current element have not been computed yet; next resets
		 * it.
		 */
		private Iterator<SingleResourceTypeIterator> childrenIterator;

		SingleResourceTypeIterator(ResourceType rType,
				CloseableIterator<? extends BaseModel> elementIterator, boolean explicitlyRequested,
				boolean includeChildren, boolean includeGrandChildren) {
			this.rType = rType;
			this.elementIterator = elementIterator;
			this.explicitlyRequested = explicitlyRequested;
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}

		@Override
		public boolean hasChildren() throws IOException {
			// Children are computed at most once per element, only when includeChildren is set and
			// next has been called. Any exception, including one from loading linkages after cards
			// succeeded, replaces the whole child list with none.
			if (childrenIterator == null && includeChildren && currentElement != null) {
				try {
					childrenIterator = getChildren(subject, rType, currentElement).iterator();
				} catch (Exception e) {
					childrenIterator = Collections.emptyIterator();
				}
			}
			return (childrenIterator != null) ? childrenIterator.hasNext() : false;
		}

		@Override
		public ResourceIterator nextChild() throws IOException {
			// nextChild only works after hasChildren has built the list; otherwise it throws even
			// if children exist.
			if (childrenIterator != null) {
				return childrenIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public boolean hasNext() throws IOException {
			return elementIterator.hasNext();
		}

		@Override
		public Resource next() throws IOException {
			currentElement = elementIterator.next();
			// Clearing here makes hasChildren recompute for the new element.
			childrenIterator = null;
			return new Resource(rType, currentElement.getId());
		}

		@Override
		public boolean isExplicitlyRequested(Resource resource) throws IOException {
			// The argument is not consulted; every element of this iterator gets the same answer.
			return explicitlyRequested;
		}

		/**
		 * A dashboard gives one single-element iterator per visible page, in getPageIds order. A
		 * page gives one per visible card and then one per linkage whose pageId equals the page's
		 * id. Other types give none. Each child gets includeGrandChildren for both flags, so it
		 * descends one more level only when grandchildren were requested.
		 */
		private List<SingleResourceTypeIterator> getChildren(Subject subject, ResourceType rType,
				BaseModel element) throws UnauthorizedException, MetaDataException, IOException {
			List<SingleResourceTypeIterator> children = new LinkedList<SingleResourceTypeIterator>();
			switch (rType) {
			case DASHBOARD: {
				Dashboard dashboard = (Dashboard) element;
				List<String> pageIds = dashboard.getPageIds();
				for (String pageId : pageIds) {
					Page page = (Page) loadVisibleChild(subject, ResourceType.PAGE, pageId);
					// Pages the subject may not see come back null from loadVisibleChild and are
					// skipped, as are ids that load as null.
					if (page != null) {
						SingleResourceTypeIterator iterator = new SingleResourceTypeIterator(
								ResourceType.PAGE, new ListBasedCloseableIterator<Page>(
										Arrays.asList(page)),
								false, includeGrandChildren, includeGrandChildren);
						children.add(iterator);
					}
				}
				break;
			}
			case PAGE: {
				Page page = (Page) element;
				List<String> cardIds = page.getCardIds();
				for (String cardId : cardIds) {
					Card card = (Card) loadVisibleChild(subject, ResourceType.CARD, cardId);
					if (card != null) {
						SingleResourceTypeIterator iterator = new SingleResourceTypeIterator(
								ResourceType.CARD, new ListBasedCloseableIterator<Card>(
										Arrays.asList(card)),
								false, includeGrandChildren, includeGrandChildren);
						children.add(iterator);
					}
				}
				SearchQuery query = new SearchQuery();
				query.addCondition("pageId", SearchCondition.OPERATOR.EQUAL_TO, page.getId());
				// try-with-resources closes the linkage stream even if building a child fails.
				// Linkages go through no visibility filter, so an UnauthorizedException here
				// propagates, and hasChildren then drops all children.
				try (CloseableIterator<Linkage> linkages = metaDataService.load(subject, 
						ResourceType.LINKAGE, query)) {
					while (linkages.hasNext()) {
						Linkage linkage = linkages.next();
						children.add(new SingleResourceTypeIterator(
								ResourceType.LINKAGE, new ListBasedCloseableIterator<Linkage>(
										Arrays.asList(new Linkage[] { linkage })),
								false, includeGrandChildren, includeGrandChildren));
					}
				}
				break;
			}
			default: {
				// do nothing, as there is not children
			}
			}
			return children;
		}

		/**
		 * Maps only UnauthorizedException to null; a MetaDataException propagates to hasChildren,
		 * which then reports no children.
		 */
		private BaseModel loadVisibleChild(Subject subject, ResourceType type, String id) throws MetaDataException {
			try {
				return metaDataService.loadById(subject, type, id);
			} catch (UnauthorizedException e) {
				return null;
			}
		}
		
		@Override
		public void close() throws IOException {
			// Releases the underlying element stream, for example the one from loadAll or the
			// name-filtered wrapper.
			elementIterator.close();
		}
	}

	/**
	 * Yields a single Resource with a null id that stands for any element of rType. Its children
	 * are further any-element iterators that follow the type hierarchy (dashboard to page, page to
	 * card and linkage) without touching stored metadata.
	 */
	private class SingleResourceTypeANYElementIterator implements ResourceIterator {

		private ResourceType rType;

		private Iterator<Resource> elementIterator;

		private Resource currentResource;

		private boolean includeChildren;

		private boolean includeGrandChildren;

		private Iterator<SingleResourceTypeANYElementIterator> childrenIterator;

		public SingleResourceTypeANYElementIterator(ResourceType rType,
				boolean includeChildren, boolean includeGrandChildren) {
			this.rType = rType;
			this.elementIterator = Arrays.asList(new Resource[] { new Resource(rType, null) }).iterator();
			this.includeChildren = includeChildren;
			this.includeGrandChildren = includeGrandChildren;
		}

		@Override
		public boolean hasChildren() {
			if (childrenIterator == null && includeChildren && currentResource != null) {
				try {
					childrenIterator = getChildren(subject, currentResource).iterator();
				} catch (Exception e) {
					childrenIterator = Collections.emptyIterator();
				}
			}
			return (childrenIterator != null) ? childrenIterator.hasNext() : false;
		}

		@Override
		public ResourceIterator nextChild() {
			if (childrenIterator != null) {
				return childrenIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public boolean hasNext() {
			return elementIterator.hasNext();
		}
		
		@Override
		public boolean isExplicitlyRequested(Resource resource) throws IOException {
			//return false because this iterator is for 'any' resources 
			return false;
		}

		@Override
		public Resource next() {
			currentResource = elementIterator.next();
			childrenIterator = null;
			return currentResource;
		}

		private List<SingleResourceTypeANYElementIterator> getChildren(Subject subject,
				Resource resource) throws UnauthorizedException, MetaDataException {
			List<SingleResourceTypeANYElementIterator> children = new LinkedList<SingleResourceTypeANYElementIterator>();
			// The switch uses this iterator's own rType; the resource argument plays no part in
			// choosing children.
			switch (rType) {
			case DASHBOARD: {
				SingleResourceTypeANYElementIterator iterator = new SingleResourceTypeANYElementIterator(
						ResourceType.PAGE, includeGrandChildren, includeGrandChildren);
				children.add(iterator);
				break;
			}
			case PAGE: {
				SingleResourceTypeANYElementIterator iterator = new SingleResourceTypeANYElementIterator(
						ResourceType.CARD, includeGrandChildren, includeGrandChildren);
				children.add(iterator);
				iterator = new SingleResourceTypeANYElementIterator(
						ResourceType.LINKAGE, includeGrandChildren, includeGrandChildren);
				children.add(iterator);
				break;
			}
			default: {
				// do nothing, as there is not children
			}
			}
			return children;
		}

		/**
		 * Holds only an in-memory list, so there is nothing to release.
		 */
		@Override
		public void close() throws IOException {
			//nothing to do here
		}
	}

	/**
	 * Mutable result of parse: an idOrNamePattern of "*" means all elements, and the flags are
	 * left mutable so the public overload can OR in extra levels.
	 */
	private class FilterSpec {

		private Collection<ResourceType> rTypes;

		private String idOrNamePattern;

		private boolean includeChildren;

		private boolean includeGrandChildren;
	}

}
