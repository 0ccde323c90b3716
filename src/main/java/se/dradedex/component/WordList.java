/*
 * Keeps words keyed by lower case, so spellings that differ only in case collapse into one entry
 * holding the latest spelling, and order is case-insensitive. Mutators synchronize on the
 * WordList, drop the cached key list and fire events from the inner model, whose indices follow
 * the TreeMap order. getList exposes the lower-case keys and the model exposes the mixed-case
 * values.
 */
package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * Holds words and sorts them on lower-case while keeping
 * mixed case.
 * Fires events to ListModel instance, which can be obtained
 * in getModel().
 * Has a synchronized getter for a list copy of the lower-cased words.
 */

public class WordList {

  /**
   * Cached copy of the keys. Null means it is out of date, and the next getList call rebuilds it.
   */
  private List<String> list;
  private Map<String,String> words = new TreeMap<String,String>(); // sorts on key
  private WordListModel model = new WordListModel();
  
	public synchronized List<String> getList() {
  	if (list==null) list = new ArrayList<String>(words.keySet());
   	return list;
  }

  public synchronized String remove(String word) {
  	int index=0;
  	// Counts entries up to the match to get the sorted index for the removal event. Returning
  	// right after remove stops the iteration over the changed map.
  	for (Map.Entry<String, String> e : words.entrySet()) {
  		String key = word.toLowerCase();
  		if (e.getKey().equals(key)) {
  			words.remove(key);
  			list = null;
  			model.fireIntervalRemoved(words, index,index);
    		return word;
  		}
  		index++;
		}
  	return null;
  }
  
  public synchronized boolean add(String word) {
    String oldWord = words.put(word.toLowerCase(), word);
    list = null;
    // Only a new key fires an added event. Adding "apple" after "Apple" replaces the stored
    // spelling and returns true, but fires no event.
    if (oldWord==null) {
      int index = getList().indexOf(word.toLowerCase());
      model.fireIntervalAdded(words, index, index);
    }
    return !word.equals(oldWord);
  }
  
  public synchronized boolean addAll(Collection<String> newWords) {
    boolean changed = false;
    for (String word : newWords) {
	    String oldWord = words.put(word.toLowerCase(), word);
	    if (!word.equals(oldWord)) changed = true;
    }
    if (changed) {
    	list = null;
    	// Sends one change event over the whole range instead of one event per word. changed
    	// implies at least one entry, so size-1 is never negative.
    	model.fireContentsChanged(words, 0, words.size()-1);
    }
    return changed;
  }

  public String get(String key) {
    return words.get(key);
  }

  public synchronized void clear() {
  	int size = words.size();
  	words.clear();
  	list = null;
  	model.fireIntervalRemoved(words, 0, size);
  }
  
	public ListModel getModel() {
  	return model;
  }
  
  private class WordListModel extends AbstractListModel {
		public int getSize() {
			return words.size();
		}
		protected void fireIntervalAdded(Object source, int index0, int index1) {
			super.fireIntervalAdded(source, index0, index1);
		}
		protected void fireIntervalRemoved(Object source, int index0, int index1) {
			super.fireIntervalRemoved(source, index0, index1);
		}
		protected void fireContentsChanged(Object source, int index0, int index1) {
			super.fireContentsChanged(source, index0, index1);
		}
  	public Object getElementAt(int index) {
  		synchronized (WordList.this) {
    		// Copies all values on every call, so each lookup is a full pass over the map.
    		List<String> values = new ArrayList<String>(words.values()); 
  			return values.get(index); 
    	}
    }
  }
}
