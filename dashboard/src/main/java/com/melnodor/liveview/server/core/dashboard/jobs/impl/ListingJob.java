/*
 * Builds a tree of the stored dashboard resources a subject can reach through a pattern and serves
 * it as JSON or as indented text. run defaults the pattern to "*" and asks a ResourceFilter,
 * limited to types supporting the PERMISSIBLE feature, for matching resources. generate then walks
 * the returned iterator and its nested child iterators into ResourceNode children of a synthetic
 * root. The returned JobOutput holds only that finished tree, and prettyPrint renders it for text
 * output.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.models.BaseModel;
import com.melnodor.liveview.server.core.dashboard.models.Resource;
import com.melnodor.liveview.server.core.dashboard.models.ResourceNode;
import com.melnodor.liveview.server.core.dashboard.models.ResourceType;
import com.melnodor.liveview.server.core.dashboard.service.ResourceFilter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

@JobInfo(
      name = "list_resources",
      displayName = "lvweb-list",
      description = "lists all the dashboard resources that exist in LiveView Web storage",
      produces = {
            MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
public class ListingJob extends BaseLVWebJob {
   private String  resourcePattern;
   // Passed unchanged as the second argument of getResources; generate recurses into whatever
   // children the iterator then reports.
   private boolean showChildren;

   @JobParameterInfo(name = "resource",
               description = "The filter to find resource(s). Can be either * or dashboard|page|card|linkage|preferences/*|<regular_expression></*|/**/*>",
               required = false)
   public void setResourcePattern(String resourcePattern) {
      this.resourcePattern = resourcePattern;
   }

   @JobParameterInfo(name = "showchildren",
               description = "Show the children of the resource",
               required = false)
   public void setShowChildren(boolean showChildren) {
      this.showChildren = showChildren;
   }
   
   @Override
   protected JobOutput run(Subject subject)
         throws IllegalArgumentException, UnauthorizedException, JobException {
      if (resourcePattern == null)
         resourcePattern = "*";

      JobProgressMonitor.Task task = progressMonitor.beginTask("listing");
      try {
         task.worked("Listing resources matching [" + resourcePattern + "]");
         ResourceFilter filter = new ResourceFilter(subject,
               metaDataService,
               Arrays.asList(ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE)));
         // The iterator is closed as soon as the tree is built; the JobOutput captures only the
         // tree, so it stays usable after the close.
         try (ResourceFilter.ResourceIterator resourceIterator =
               filter.getResources(resourcePattern, showChildren, false)) {
            // The root node itself is never rendered: both media types start from its children.
            final ResourceNode root = generate(new ResourceNode("root"), subject, resourceIterator);
            task.done(null);
            return new JobOutput() {
               @Override
               public String getName() {
                  return resourcePattern;
               }

               @Override
               public Object getEntity(MediaType mediaType)
                     throws IllegalArgumentException, IOException {
                  if (mediaType.equals(MediaType.APPLICATION_JSON_TYPE)) {
                     return root.getChildren();
                  } else if (mediaType.equals(MediaType.TEXT_PLAIN_TYPE)) {
                     StringBuilder sb = new StringBuilder();
                     prettyPrint(root.getChildren(), sb, 0);
                     return sb.toString();
                  }
                  throw new IllegalArgumentException("Unsupported MediaType[" + mediaType + "]");
               }

               @Override
               public long getLength(MediaType mediaType)
                     throws IllegalArgumentException, IOException {
                  return -1; // Length not known in advance
               }
            };
         }
      } catch (IllegalArgumentException e) {
         throw e;
      } catch (IOException e) {
         // I/O failures from the filter or the iterators become a JobException with the original
         // as cause.
         throw new JobException(e.getMessage(), e);
      }

   }

   // Depth-first: each resource becomes a child of node, and every nested iterator it offers is
   // built into that child before the next sibling is read. Returns the node it was given.
   private ResourceNode generate(ResourceNode node,
         Subject subject,
         ResourceFilter.ResourceIterator resourceIterator)
         throws IOException {
      while (resourceIterator.hasNext()) {
         Resource resource = resourceIterator.next();
         // The resource's own string is the fallback label; it is replaced only when the model
         // loads as non-null, and any exception during the load keeps the fallback.
         String strRep = resource.toString();
         try {
            BaseModel element = metaDataService.loadById(subject, resource.getType(), resource.getId());
            if (element != null) {
               strRep = toString(element);
            }
         } catch (Exception dismissedException) {
         }
         ResourceNode child = new ResourceNode(strRep);
         node.addChild(child);
         // Each nested iterator is closed once its subtree is built, before the next one is
         // requested.
         while (resourceIterator.hasChildren()) {
            try (ResourceFilter.ResourceIterator nextChild = resourceIterator.nextChild();) {
               generate(child, subject, nextChild);
            }
         }
      }
      return node;
   }

   // Writes one line per node, prefixed by indent tabs, then its children at indent + 1; a
   // dashboard D holding page P renders as "D\n\tP\n", and a null list ends the recursion.
   private void prettyPrint(List<ResourceNode> nodes, StringBuilder sb, int indent) {
      if (nodes == null)
         return;
      char[] indents = new char[indent];
      Arrays.fill(indents, '\t');
      for (ResourceNode node : nodes) {
         sb.append(indents);
         sb.append(node.getResource());
         sb.append("\n");
         prettyPrint(node.getChildren(), sb, indent + 1);
      }
   }
}
