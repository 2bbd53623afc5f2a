// Stand-in for the platform's HiETF: a message body as a tree of named nodes with values.
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {

	private final String name;
	private String value;
	private final List<HiETF> children = new ArrayList<HiETF>();

	HiETF(String name) {
		this.name = name;
	}

	public HiETF getChildNode(String name) {
		for (HiETF child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getChildValue(String name) {
		HiETF child = getChildNode(name);
		return child == null ? null : child.value;
	}

	public HiETF appendNode(String name) {
		HiETF child = new HiETF(name);
		children.add(child);
		return child;
	}

	public void setChildValue(String name, String value) {
		HiETF child = getChildNode(name);
		if (child == null) {
			child = appendNode(name);
		}
		child.value = value;
	}

	/** path: node names joined by dots, e.g. GWA.MSG_CD */
	public void setGrandChildNode(String path, String value) {
		HiETF node = this;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			HiETF child = node.getChildNode(names[i]);
			node = child == null ? node.appendNode(names[i]) : child;
		}
		node.setChildValue(names[names.length - 1], value);
	}

	public String getGrandChildValue(String path) {
		HiETF node = this;
		for (String name : path.split("\\.")) {
			node = node.getChildNode(name);
			if (node == null) {
				return null;
			}
		}
		return node.value;
	}

	public String toString() {
		if (children.isEmpty()) {
			return name + "=" + (value == null ? "" : value);
		}
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < children.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(children.get(i));
		}
		return sb.append('}').toString();
	}
}
