/*
 * Buffers DataOutputStream writes in memory; save writes the bytes to the named record store and
 * creates the store if needed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Data written here is stored by save() as record 1 of the record store.
 */
public class RecordWriter extends DataOutputStream
{
	private final String name;

	public RecordWriter(String name) {
		super(new ByteArrayOutputStream());
		this.name = name;
	}

	public void save() throws RecordStoreException {
		byte[] data = ((ByteArrayOutputStream) out).toByteArray();
		RecordStore store = RecordStore.openRecordStore(name, true);
		// Saving again overwrites record 1, so the store keeps a single record.
		if (store.getNumRecords() > 0)
			store.setRecord(1, data, 0, data.length);
		else
			store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}
}
