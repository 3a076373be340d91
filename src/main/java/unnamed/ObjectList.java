/*
 * Growable list whose public size counts the slots in use; capacity doubles when it is full.
 */
package unnamed;

public class ObjectList
{
	public int size;
	private Object[] items = new Object[8];

	public void add(Object item) {
		if (size == items.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public Object get(int index) {
		return items[index];
	}

	public void remove(int index) {
		size--;
		// Later items shift down one place, so their indices drop by one while the order stays the
		// same.
		System.arraycopy(items, index + 1, items, index, size - index);
		items[size] = null;
	}

	public void clear() {
		while (size > 0)
			items[--size] = null;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
