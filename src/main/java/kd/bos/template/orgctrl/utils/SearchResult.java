/*
 * Serializable holder of a search's text, an index and the matching tree nodes; the no-arg form
 * starts with an empty node list, while the other stores the given list as passed.
 */
package kd.bos.template.orgctrl.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class SearchResult implements Serializable{

	public int index;
	
	public String searchText;
	
	public List<TreeNode> result = new ArrayList<TreeNode>(0);
	
	public SearchResult(){
		super();
	}
	
	public SearchResult(int index, String searchText, List<TreeNode> result) {
		super();
		this.index = index;
		this.searchText = searchText;
		this.result = result;
	}
}
