/*
 * Builds a new persistent byte map holding every key of an existing one, each mapped to the UTF-8
 * absolute path of a shared object; the source is opened read-only and both maps are closed in
 * finally.
 */
package de.brivolia.maven.helper.fixclassmap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Internal tool, creates a new class-to-shared-object mapping in which every
 * key of an existing database is mapped to the given shared object.
 * 
 */
public class FixClassmap {
	
	public static void main(String[] args) {
		if(args.length != 3)
			usage();
		
		File dstMapFile = new File(args[1]); 
		// An existing target ends the run quietly with exit status 0, so an earlier result is
		// never overwritten.
		if(dstMapFile.exists())
			// Target exists already!
			return;
		
		File srcMapFile = new File(args[0]);
		if(!srcMapFile.exists())
			usage("Source database '"+args[0]+" does not exist.");

		File soFile = new File(args[2]);
		if(!soFile.exists())
			usage("Shared object '"+args[2]+" does not exist.");
		
		PersistentByteMap srcMap = null;
		PersistentByteMap dstMap = null;
		try {
			srcMap = new PersistentByteMap(args[0], PersistentByteMap.AccessMode.READ_ONLY);
			int cap = srcMap.size();
			// The capacity equals the source's entry count and the third argument is three times
			// that, so 100 entries give 300.
			dstMap = PersistentByteMap.emptyPersistentByteMap(dstMapFile, cap, 3*cap);
			
			Iterator ite = srcMap.iterator(0);
			byte soName[] = soFile.getAbsolutePath().getBytes("UTF-8");
			while(ite.hasNext()) {
				byte[] key = (byte[]) ite.next();
				dstMap.put(key, soName);
			}
			
		} catch (IOException ioe) {
			System.err.println("Error while performing file operations.\nAborting ...");
			// Deleting the half-written target keeps a rerun from stopping at the exists check
			// above.
			dstMapFile.delete();
			System.exit(1);
		} catch (IllegalAccessException iae) {
			System.err.println("Illegal access happened.\nAborting ...");
		} finally {
			try {
				if (srcMap != null)
					srcMap.close();
			} catch (IOException e) {}
			try {
				if (dstMap != null)
					dstMap.close();
			} catch (IOException e) {
				System.err.println("Error while performing file operations.\nAborting ...");
				dstMapFile.delete();
				System.exit(1);
			}
		}
	}

	private static void usage(String msg) {
		System.err.println("error: "+msg);
		usage();
	}

	/**
	 * Exits with status 1, so no caller of usage continues past it.
	 */
	private static void usage() {
		System.err.println("Usage: fixclassmap <olddb> <newdb> <shared object>");
		System.exit(1);
	}
}
