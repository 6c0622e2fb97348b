/*
 * Saves serializable objects to files in the app's FILES_DIR, each under a random UUID file name
 * that a persisted map ties to a caller-chosen key. Saving serializes the object with Java
 * serialization, AES-encrypts the bytes and writes them to the mapped file; loading reads,
 * decrypts and deserializes in reverse. The key-to-file map is itself stored in "file_map" through
 * the same encrypted path. A single instance is created lazily by instance, which loads the map
 * once; every public method after that uses the in-memory map and rewrites the map file whenever
 * it changes.
 */
package com.raltalix.digivents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public final class SerializationUtil {

    private static String MAP_FILE_NAME = "file_map";
    /**
     * Key material for both encrypt and decrypt; the AES cipher only accepts it if its bytes are
     * 16, 24 or 32 long, otherwise Cipher.init throws.
     */
    private static String KEY = "KEY_PLACEHOLDER_";
    private static SerializationUtil instance = null;

    // maps logical names to the random file names used on disk
    private Map<String,String> fileMap;

    /**
     * A map file that is missing, unreadable or fails to decrypt leaves an empty map, so files
     * saved earlier can no longer be reached by key, although they stay on disk.
     */
    private void loadFileMap(Digivents context) {
        File file = new File(context.getApplicationData().FILES_DIR, MAP_FILE_NAME);
        if (file.exists()) {
            try {
                Object res = load(file);
                if (res != null) {
                    fileMap = (HashMap<String, String>) res;
                } else {
                    fileMap = new HashMap<String, String>();
                }
            } catch (Throwable e) {
                fileMap = new HashMap<String, String>();
            }
        } else {
            fileMap = new HashMap<String, String>();
        }
    }

    private void saveFileMap(Digivents context) {
        File file = new File(context.getApplicationData().FILES_DIR, MAP_FILE_NAME);
        save(file, fileMap);
    }

    /**
     * The first lookup of a key, even from load or delete, creates a new UUID name and saves the
     * map; the file itself does not exist until save writes it.
     */
    private File getFileFromMap(Digivents context, String name) {
        if (fileMap.containsKey(name) == false) {
            fileMap.put(name, UUID.randomUUID().toString());
            saveFileMap(context);
        }
        File file = new File(context.getApplicationData().FILES_DIR, fileMap.get(name));
        return file;
    }

    public Object load(Digivents context,String key)
    {
        File file = getFileFromMap(context,key);
        return load(file);
    }


    /**
     * Returns null both for a missing file and for any read, decrypt or deserialization failure,
     * so callers cannot tell the two apart.
     */
    private Object load(File loadFile)
    {
        try
        {
            Object object = null;
            byte[] buf = loadInternal(loadFile);
            if (buf!=null)
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ObjectInputStream in = new ObjectInputStream(bis);
                object = in.readObject();
                in.close();
                bis.close();
            }
            return object;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    private byte[] loadInternal(File loadPath)throws Exception
    {
        byte[] object = null;
        if(loadPath.exists()){
            FileInputStream fInputStream=new FileInputStream(loadPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                decrypt(fInputStream,bos);
            } finally {
                fInputStream.close();
            }
            bos.flush();
            object=bos.toByteArray();

            bos.close();
        }
        return object;
    }
    public void save(Digivents context,String key, Object object)
    {
        File file = getFileFromMap(context,key);
        save(file, object);

    }

    /**
     * An existing file is overwritten, not appended to. Failures are only printed, so the caller
     * gets no signal that the save did not happen.
     */
    private void save(File saveFile, Object object)
    {
        try
        {
            byte[] buf = saveInternal(object);
            if (!saveFile.exists()){
                saveFile.createNewFile();
            }


            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
            FileOutputStream fos = new FileOutputStream(saveFile, false);
            try {
                encrypt(bis, fos);
            } finally {
                fos.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private byte[] saveInternal(Object object)throws Exception
    {
        byte[] buffer=null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(object);
        out.flush();
        out.close();
        buffer = bos.toByteArray();
        bos.close();
        return buffer;
    }

    private void encrypt(InputStream in, OutputStream out) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        // Encrypt and decrypt must use the same transformation string and key, or files written by
        // one cannot be read by the other.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cipherOutputStream = new CipherOutputStream(out, cipher);
        byte[] buf = new byte[8192];
        int r = -1;
        while ((r = in.read(buf)) != -1) {
            cipherOutputStream.write(buf, 0, r);
        }
        cipherOutputStream.flush();
        // Closing the cipher stream is what writes the final padded block; flush alone would leave
        // the file truncated.
        cipherOutputStream.close();
        in.close();
    }

    private void decrypt(InputStream in, OutputStream out) throws Exception {
        SecretKeySpec sks = new SecretKeySpec(KEY.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cipherInputStream = new CipherInputStream(in, cipher);
        byte[] buf = new byte[8192];
        int r = -1;
        while ((r=cipherInputStream.read(buf)) != -1) {
            out.write(buf, 0, r);
        }
        out.flush();
        // Both the destination and, through the cipher stream, the source are closed here, so
        // callers must not reuse either stream.
        out.close();
        cipherInputStream.close();
    }

    public void delete(Digivents context,String key)
    {
        // For a key that was never saved, this lookup first adds and saves a new map entry. No
        // file exists then, so that entry is not removed again.
        File file = getFileFromMap(context,key);
        if (file.exists())
        {
            file.delete();
            fileMap.remove(key);
            saveFileMap(context);
        }
    }
    public static SerializationUtil instance(Digivents context)
    {
        // The context is only used on the first call, to load the map.
        if(instance==null){
            instance =  new SerializationUtil();
            instance.loadFileMap(context);
        }
        return instance;
    }
}
