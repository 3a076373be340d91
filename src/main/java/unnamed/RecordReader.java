/*
 * Loads record 1 of a named record store into memory and reads it as a DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads record 1 of the record store.
 */
public class RecordReader extends DataInputStream
{
	public RecordReader(String name) throws RecordStoreException {
		super(new ByteArrayInputStream(readRecord(name)));
	}

	private static byte[] readRecord(String name) throws RecordStoreException {
		// false: opening throws instead of creating when the store does not exist.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
