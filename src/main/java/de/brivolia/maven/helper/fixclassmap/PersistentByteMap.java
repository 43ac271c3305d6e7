/*
 * Holds a map from byte-array keys to byte-array values, read whole from a file on construction
 * and, in read-write mode, rewritten whole by close. The file holds one record after another, each
 * a key and then a value, both stored as a four-byte length followed by that many bytes.
 */
package de.brivolia.maven.helper.fixclassmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PersistentByteMap {

	public enum AccessMode { READ_ONLY, READ_WRITE }

	private final File file;
	private final AccessMode mode;
	/**
	 * Arrays::compare orders keys by content, so equal byte arrays count as one key and close
	 * always writes records in sorted order, for example "a/A" before "b/B".
	 */
	private final TreeMap<byte[], byte[]> map = new TreeMap<>(Arrays::compare);

	public PersistentByteMap(String filename, AccessMode mode) throws IOException {
		file = new File(filename);
		this.mode = mode;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			while (in.available() > 0)
				map.put(read(in), read(in));
		}
	}

	public static PersistentByteMap emptyPersistentByteMap(File file, int capacity, int strtabSize) throws IOException {
		// Creating or emptying the file first lets the constructor open it and load zero entries.
		new FileOutputStream(file).close();
		return new PersistentByteMap(file.getPath(), AccessMode.READ_WRITE);
	}

	private static byte[] read(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public int size() {
		return map.size();
	}

	public Iterator iterator(int type) {
		return map.keySet().iterator();
	}

	public void put(byte[] key, byte[] value) throws IllegalAccessException {
		if (mode == AccessMode.READ_ONLY)
			throw new IllegalAccessException("read-only");
		map.put(key, value);
	}

	public void close() throws IOException {
		if (mode == AccessMode.READ_ONLY)
			return;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<byte[], byte[]> e : map.entrySet()) {
				out.writeInt(e.getKey().length);
				out.write(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
		}
	}
}
