/*
 * Forms a tree of diagnostic code entries, each with an id, a name and a successor list created on
 * demand. addSuccessor builds the tree, and isEnd tells a leaf from an inner node.
 */
package com.bosch.app.cosa.model;

import java.util.ArrayList;

public class DiagCodesEntryModel {

	private String				id;
	private String				name;

	/**
	 * Null until the first addSuccessor, so getSuccessors may return null; check isEnd before
	 * iterating.
	 */
	private ArrayList<DiagCodesEntryModel> successors;

	public DiagCodesEntryModel(String id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public void addSuccessor(DiagCodesEntryModel successor) {
		if (this.successors == null) {
			this.successors = new ArrayList<>();
		}

		this.successors.add(successor);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<DiagCodesEntryModel> getSuccessors() {
		return successors;
	}

	/**
	 * A node is a leaf when its list is absent or empty.
	 */
	public boolean isEnd() {
		return getSuccessors() == null || getSuccessors().size() == 0;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Frees spare capacity in this node's list only; child nodes are not trimmed.
	 */
	public void trimSuccessors() {
		if (this.successors != null) {
			this.successors.trimToSize();
		}
	}
}
