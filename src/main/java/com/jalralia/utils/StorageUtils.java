/*
 * Saves and loads one Serializable per named file in the app's private storage using Java object
 * streams, so a file must be read back with classes compatible with those that wrote it.
 */
package com.jalralia.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StorageUtils {

	/**
	 * Java-serializes the object into an app-private file, replacing any earlier contents, and
	 * closes the file. Failures are only printed.
	 */
	public static void storeObject(Context context, Serializable object, String fileName) {
		try (FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
            objectOut.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public static Serializable retrieveObject(Context context, String fileName) {
		Serializable object = null;
		try (FileInputStream fileIn = context.openFileInput(fileName);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
			// Returns null when the file is missing, unreadable or holds an incompatible class,
			// since every exception is caught and printed.
			object = (Serializable) objectIn.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
	}

}
