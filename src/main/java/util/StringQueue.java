/*
 * Holds a bounded set of key–value pairs that are ordered by value when read. put appends until
 * the queue is full; with replace on, a full queue sorts itself and swaps out its last entry when
 * the new value ranks before it, keeping a running top-N. get and peek sort lazily after any put,
 * and descending flips both the sort order and the replacement test.
 */
package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StringQueue{
	
	public boolean descending;
	/**
	 * Cleared by each put so the next get or peek sorts again.
	 */
	boolean sorted = false;
	final ArrayList<KeyValuePair> queue;
	private int last;
	private int size;
	private boolean replace;

	/**
	 * Capacity is stored as size + 1, so new StringQueue(3) accepts four pairs.
	 */
	public StringQueue(int size) {
		this.size = size + 1;
		this.queue = new ArrayList<KeyValuePair>();
		this.last = 0;
		this.replace = false;
	}
	@Override
	public void finalize(){
		queue.clear();
	}
	public void restart(){
		queue.clear();
		last = 0;
	}	
	/**
	 * Returns false when full with replace off, or when the new value does not rank before the
	 * current last one. With ascending Integer values 1, 4, 9 in a full queue of three, putting 5
	 * sorts, drops 9 and appends 5.
	 */
	public synchronized boolean put(Object key,Object obj) {
		sorted = false;
		if(!this.replace && last == size) {
			notifyAll();
			return false;
		}else if(this.replace && last == size){
			sort();
			if(lessThan(obj,queue.get(last - 1).getValue())){
				queue.remove(last - 1);
				--last;
			}else
				return false;
		}
		queue.add(new KeyValuePair(key,obj));
		++last;
		notifyAll();
		return true;
	}
	private void sort() {
		Comparator<KeyValuePair> comparator = new Comparator<KeyValuePair>() {
			@Override
			public int compare(KeyValuePair lhs, KeyValuePair rhs) {
				int res = 0;
				final Object obj_0 = lhs.getValue();
				final Object obj_1 = rhs.getValue();
				// Integers and Doubles compare as numbers; any other pairing falls back to
				// case-insensitive text, so Integer 10 against Double 2.0 compares "10" with "2.0"
				// and puts 10 first.
				if(obj_0 instanceof Integer && obj_1 instanceof Integer)
					res = ((Integer)obj_0).compareTo((Integer)obj_1);
				else if(obj_0 instanceof Double && obj_1 instanceof Double)
					res = ((Double)obj_0).compareTo((Double)obj_1);
				else
					res = obj_0.toString().compareToIgnoreCase(obj_1.toString());
				if(descending)
					res *= -1;
				return res;
			}
		};
		Collections.sort(queue, comparator);	
		sorted = true;
	}
	public void setReplace(boolean replace) {
		this.replace = replace;
	}

	/**
	 * Returns a sorted copy of the list, so callers can change it without touching the queue; the
	 * pairs themselves are shared.
	 */
	public synchronized ArrayList<KeyValuePair> get() {
		if(!sorted)sort();
		final ArrayList<KeyValuePair> backup = new ArrayList<KeyValuePair>();
		for(KeyValuePair keyValuePair : queue)
			backup.add(keyValuePair);	
		return backup;
	}

	/**
	 * Returns the first pair in sort order; on an empty queue get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized KeyValuePair peek() {
		if(!sorted) sort();
		return queue.get(0);
	}
	/**
	 * In ascending order only Long, String, Double and Integer values can rank lower; descending
	 * negates the result, so equal values and other types then count as less.
	 */
	private boolean lessThan(Object lhs,Object rhs) {
		boolean res = false;
		if(lhs instanceof Long)
			res = ((Long)lhs).compareTo((Long)rhs) < 0;
		else if(lhs instanceof String)
			res = ((String)lhs).compareTo((String)rhs) < 0;
		else if(lhs instanceof Double)
			res = ((Double)lhs).compareTo((Double)rhs) < 0;
		else if(lhs instanceof Integer)
			res =  ((Integer)lhs).compareTo((Integer)rhs) < 0;
		else
			res = false;
		if(descending)
			res = !res;
		return res;
	}
}
