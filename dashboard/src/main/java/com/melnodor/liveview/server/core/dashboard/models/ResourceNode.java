package com.melnodor.liveview.server.core.dashboard.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A node of a resource tree: a resource's text form and the nodes of its children. A node without
 * children has a null child list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceNode {

	private String							resource;
	private List<ResourceNode>				children;

	public ResourceNode() {

	}

	public ResourceNode(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public List<ResourceNode> getChildren() {
		return children;
	}

	public void setChildren(List<ResourceNode> children) {
		this.children = children;
	}

	public void addChild(ResourceNode child) {
		if (children == null) {
			children = new LinkedList<ResourceNode>();
		}
		children.add(child);
	}
}
