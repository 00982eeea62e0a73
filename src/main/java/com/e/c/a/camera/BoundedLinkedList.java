/*
 * After each add or addAll, removes elements from the head until the list holds at most maxSize,
 * so the oldest entries are dropped first.
 */
package com.e.c.a.camera;

import java.util.Collection;
import java.util.LinkedList;

public class BoundedLinkedList<E> extends LinkedList<E> {
	private int maxSize;


	public BoundedLinkedList(int max){
		maxSize = max;
	}

	@Override
	public synchronized boolean add(E e) {
		super.add(e);
		// With maxSize 3 holding a, b, c, adding d removes a.
		while(size() > maxSize)
			remove();

		return true;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends E> c) {
		super.addAll(c);
		while(size() > maxSize)
			remove();

		return true;
	}

	@Override
	public synchronized E poll() {
		return super.poll();
	}




	@Override
	public synchronized E remove(int location) {
		return super.remove(location);
	}


}
