package com.zenvilia.music.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encryption of its data files, songs and log lines.
 *
 * A data file (schedule, playlists, settings, EMaster songs) is: the 4 bytes "UMX1", a random
 * 16-byte IV, the file's own 16-byte key encrypted with the app key (AES/CBC, 32 bytes), then the
 * content encrypted with the file key (AES/CBC/PKCS5Padding). The app key is derived from
 * UniqueKeyForLogFiles and SaltKeyForLogFiles, so a file written with any random key reads back.
 * A log line is AES/CBC of its UTF-8 text with the given key and the salt as IV, in Base64 on
 * one line. No method throws: failures give null, "" or false.
 */
public class UmixMediaCryptography
{
	private static final byte[] MAGIC = {'U', 'M', 'X', '1'};
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int HEADER = MAGIC.length + 16 + 32;

	private static byte[] AppKey() throws Exception
	{
		return KeyBytes(UmixData.UniqueKeyForLogFiles + UmixData.SaltKeyForLogFiles);
	}

	private static byte[] Crypt(int mode, byte[] key, byte[] iv, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/** The key's UTF-8 bytes, hashed down to 16 when they are not 16 already. */
	private static byte[] KeyBytes(String key) throws Exception
	{
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		return bytes.length == 16 ? bytes : Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(bytes), 16);
	}

	public static byte[] EncryptFileData(String key, String data)
	{
		return EncryptFileData(key, data.getBytes(StandardCharsets.UTF_8));
	}

	/** Encrypts binary content, such as a song, into the data-file format. */
	public static byte[] EncryptFileData(String key, byte[] data)
	{
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] fileKey = KeyBytes(key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(MAGIC);
			out.write(iv);
			out.write(Crypt(Cipher.ENCRYPT_MODE, AppKey(), iv, fileKey));
			out.write(Crypt(Cipher.ENCRYPT_MODE, fileKey, iv, data));
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** The plain content of data in the data-file format, or null. */
	private static byte[] Decrypt(byte[] data)
	{
		if (data == null || data.length < HEADER || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC))
			return null;
		try {
			byte[] iv = Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + 16);
			byte[] fileKey = Crypt(Cipher.DECRYPT_MODE, AppKey(), iv, Arrays.copyOfRange(data, MAGIC.length + 16, HEADER));
			return Crypt(Cipher.DECRYPT_MODE, fileKey, iv, Arrays.copyOfRange(data, HEADER, data.length));
		} catch (Exception e) {
			return null;
		}
	}

	/** The decrypted text of a file without a leading BOM, or null. */
	private static String DecryptedText(String filePath)
	{
		try {
			byte[] plain = Decrypt(UmixData.readFileToBytes(new File(filePath)));
			String text = plain == null ? null : new String(plain, StandardCharsets.UTF_8);
			return text != null && text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (Exception e) {
			return null;
		}
	}

	public static String ReadAllText(String filePath)
	{
		String text = DecryptedText(filePath);
		return text == null ? "" : text;
	}

	/** The decrypted lines without their terminators and trailing blanks, or null. */
	public static String[] ReadAllLines(String filePath)
	{
		String text = DecryptedText(filePath);
		if (text == null)
			return null;
		ArrayList<String> lines = new ArrayList<>(Arrays.asList(text.split("\r\n|\r|\n", -1)));
		if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
			lines.remove(lines.size() - 1);
		for (int i = 0; i < lines.size(); i++)
			lines.set(i, lines.get(i).replaceFirst("\\s+$", ""));
		return lines.toArray(new String[0]);
	}

	public static String EncryptInString(String key, String plainText)
	{
		try {
			byte[] iv = UmixData.SaltKeyForLogFiles.getBytes(StandardCharsets.UTF_8);
			return Base64.encodeToString(Crypt(Cipher.ENCRYPT_MODE, KeyBytes(key), iv, plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/** A song file is plain when it starts with an ID3 tag or an MPEG frame header. */
	private static boolean IsPlainMp3(byte[] data)
	{
		return data.length > 2 && (data[0] == 'I' && data[1] == 'D' && data[2] == '3'
				|| (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0);
	}

	/** Writes the playable form of a song: decrypted, or copied when it is plain already. */
	private static boolean WritePlayable(byte[] data, String dstFolder, String dstFileName)
	{
		byte[] plain = Decrypt(data);
		if (plain == null && IsPlainMp3(data))
			plain = data;
		if (plain == null)
			return false;
		try (FileOutputStream out = new FileOutputStream(new File(dstFolder, dstFileName))) {
			out.write(plain);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes a playable copy of a downloaded song: type 0 from srcFolder, type 1 from the ML store.
	 */
	public static boolean DecryptedFilePath(Context ctx, String srcFolder, String fileName, int songType, String dstFolder, String dstFileName)
	{
		try {
			File src = songType == 1 ? new File(UmixData.GetMLTmpFilePath(ctx, fileName)) : new File(srcFolder, fileName);
			return WritePlayable(UmixData.readFileToBytes(src), dstFolder, dstFileName);
		} catch (Exception e) {
			return false;
		}
	}

	/** Writes a playable copy of a default song from the assets. */
	public static boolean DecryptedAssetPath(Context ctx, AssetFileDescriptor afd, String songName, int songType, String dstFolder, String dstFileName)
	{
		try (InputStream in = afd.createInputStream()) {
			byte[] data = new byte[(int) afd.getLength()];
			int read = 0, n;
			while (read < data.length && (n = in.read(data, read, data.length - read)) > 0)
				read += n;
			return WritePlayable(Arrays.copyOf(data, read), dstFolder, dstFileName);
		} catch (Exception e) {
			return false;
		}
	}

	/** The download URL of a server file: ServerURL, the name ("\" separates folders), the ext. */
	public static String GenerateHardURL(String ext, String name)
	{
		StringBuilder url = new StringBuilder(UmixData.ServerURL.trim());
		if (url.length() > 0 && url.charAt(url.length() - 1) != '/')
			url.append('/');
		String[] parts = (name + ext).split("\\\\");
		try {
			for (int i = 0; i < parts.length; i++)
				url.append(i > 0 ? "/" : "").append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
		} catch (IOException e) {
			return "";
		}
		return url.toString();
	}
}
