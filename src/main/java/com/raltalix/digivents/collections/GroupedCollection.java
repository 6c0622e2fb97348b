/*
 * Groups maps under string keys: each Item pairs one key with a list of maps, and ItemsList keeps
 * Items in insertion order. Callers find a key's Item, add it when null comes back, then add maps
 * to the returned Item.
 */
package com.raltalix.digivents.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupedCollection {

	private ItemsList items = new ItemsList();

	public Item findItem(String groupField){
		return items.findItem(groupField);
	}
	
	public Item addItem(String groupField){
		return items.addItem(groupField);
	}
	
	public int itemsCount(){
		return items.size();
	}
	
	public ItemsList items(){
		return items;
	}
	
	public class Item {
		private String groupField;
		private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		public String getGroupField() {
			return groupField;
		}
		public void setGroupField(String groupField) {
			this.groupField = groupField;
		}
		public List<Map<String, Object>> items() {
			return items;
		}
		public void addItem(Map<String, Object> item) {
			this.items.add(item);
		}
	}
	
	
	public class ItemsList extends ArrayList<Item>{
		/**
		 * Linear scan; returns the first Item whose key equals groupField, or null when none
		 * matches.
		 */
		public Item findItem(String groupField){
			Item val = null;
			for (int i = 0; i < size(); i++) {
				if (get(i).getGroupField().equals(groupField))
					return get(i);
			}
			return val;
			
		}
		
		/**
		 * Appends without checking for the key, so adding "A" twice yields two Items and findItem
		 * returns the first.
		 */
		public Item addItem(String groupField){
			Item val = new Item();
			val.setGroupField(groupField);
			add(val);
			return val;
		}
	}
	
	
}
