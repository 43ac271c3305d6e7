/*
 * Builds map files with PersistentByteMap and checks FixClassmap.main, which must copy a source
 * map to a new target with every key pointing at the third argument's absolute path. It must also
 * leave an existing target unchanged and exit with status 1 on a broken source.
 */
package de.brivolia.maven.helper.fixclassmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixClassmapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String value) throws Exception {
		File file = new File(tmp.getRoot(), name);
		PersistentByteMap map = PersistentByteMap.emptyPersistentByteMap(file, 2, 6);
		// Keys go in out of order, but sorted writing makes files with equal contents
		// byte-identical.
		for (String key : new String[] {"b/B", "a/A"})
			map.put(key.getBytes("UTF-8"), value.getBytes("UTF-8"));
		map.close();
		return file;
	}

	@Test
	public void mapsEveryKeyToSharedObject() throws Exception {
		File so = tmp.newFile("lib.so");
		File dst = new File(tmp.getRoot(), "new.db");
		String[] args = {write("old.db", "old.so").getPath(), dst.getPath(), so.getPath()};
		FixClassmap.main(args);
		assertEquals(2, new PersistentByteMap(args[1], PersistentByteMap.AccessMode.READ_ONLY).size());
		byte[] written = Files.readAllBytes(dst.toPath());
		// A byte comparison checks the keys, values and record order all at once.
		assertArrayEquals(Files.readAllBytes(write("expected.db", so.getAbsolutePath()).toPath()), written);
		// An existing target stays as it is.
		args[2] = tmp.newFile("other.so").getPath();
		FixClassmap.main(args);
		assertArrayEquals(written, Files.readAllBytes(dst.toPath()));
		// A broken source fails.
		Files.write(new File(args[0]).toPath(), new byte[1]);
		dst.delete();
		// A separate JVM makes the exit status readable through waitFor. The single zero byte ends
		// the source before its first length is fully read.
		assertEquals(1, new ProcessBuilder("java", "-cp", "target/classes", FixClassmap.class.getName(), args[0], args[1], args[2]).start().waitFor());
	}
}
