/*
 * Keeps the set of remote files an album holds and converts it to and from the manifest in the
 * remote album directory. Each entry is one line of modification seconds, size and full path. The
 * text is zipped as a single entry, and it is encrypted first when the configuration asks for it.
 * putFile, removeFile and toString synchronize on the manifest.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import se.dradedex.util.DesEncrypter;
import se.dradedex.util.IO;

/**
 * Representation of the manifest.jmf file. It may be read from or written to the remote
 * server when updating an album.
 * 
 */
public class AlbumManifest
{

	public static final String MANIFEST_NAME = "manifest.jmf";

	private static final String PLAIN_CONTENT = "content.txt";
	private static final String ENCRYPTED_CONTENT = "content.des";

	/**
	 * Ordered set of entries; toString walks it in its iteration order, so that order fixes the
	 * text produced and therefore equals and hashCode.
	 */
	private NavigableSet<RemoteFile> content;

	/**
	 * Wraps the given set directly, so later changes through putFile or removeFile act on the
	 * caller's set.
	 */
	public AlbumManifest(NavigableSet<RemoteFile> content)
	{
		this.content = content;
	}

	public AlbumManifest()
	{
		content = new ManifestBasedSet<RemoteFile>();
	}

	public AlbumManifest(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException
	{
		String s = read(remoteFS, remoteDir);
		this.content = parse(s);
	}

	public NavigableSet<RemoteFile> getContent()
	{
		return content;
	}

	public synchronized void putFile(RemoteFile rf)
	{
		// A set keeps an existing equal element and add then does nothing, so the old entry is
		// removed first to let the new size and time replace it.
		content.remove(rf);
		content.add(rf);
	}

	public synchronized void removeFile(RemoteFile rf)
	{
		content.remove(rf);
	}

	@Override
	public int hashCode()
	{
		// Built from the serialized text so it matches equals.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final AlbumManifest other = (AlbumManifest) obj;
		return this.toString().equals(other.toString());
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder buf = new StringBuilder();
		for (RemoteFile f : content)
		{
			// Times are written in whole seconds, so 5500 ms becomes 5 and parse reads it back as
			// 5000 ms.
			buf.append(f.getModificationDate().getTime() / 1000);
			buf.append('\t');
			buf.append(f.size());
			buf.append('\t');
			buf.append(f.getFullPath());
			buf.append('\n');
		}
		return buf.toString();
	}

	public byte[] getBytes() throws IOException
	{
		MileNix.logger.config("Writing manifest");
		byte[] bytes = toString().getBytes("UTF-8");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos))
		{

			if (Config.getConfig().isEncryptManifest())
			{
				zos.putNextEntry(new ZipEntry(ENCRYPTED_CONTENT));
				DesEncrypter encr = new DesEncrypter(Config.getConfig().getManifestPassword());
				zos.write(encr.encrypt(bytes));
			}
			else
			{
				zos.putNextEntry(new ZipEntry(PLAIN_CONTENT));
				zos.write(bytes);
			}
			zos.closeEntry();
			zos.finish();
		}

		return bos.toByteArray();
	}

	public void write(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException
	{
		remoteFS.put(new ByteArrayInputStream(getBytes()), IO.combinePaths(remoteDir, MANIFEST_NAME));
	}

	private String read(RemoteFS remoteFS, String remoteDir) throws IOException, RemoteFSException
	{
		String path = IO.combinePaths(remoteDir, MANIFEST_NAME);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		remoteFS.get(path, bos);
		bos.close();

		byte[] rawbytes = bos.toByteArray();

		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(rawbytes));

		byte[] bytes = null;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null)
		{
			String name = entry.getName();

			// Only the first entry named content.txt or content.des is read; other entries are
			// skipped.
			if (name.equals(PLAIN_CONTENT) || name.equals(ENCRYPTED_CONTENT))
			{
				byte[] buffer = new byte[65536];
				// bos still holds the whole downloaded zip, so it is cleared before being reused
				// for the entry's bytes.
				bos.reset();
				int n;
				while ((n = zis.read(buffer)) >= 0)
				{
					bos.write(buffer, 0, n);
				}
				zis.closeEntry();
				bytes = bos.toByteArray();
				break;
			}
		}
		zis.close();

		if (bytes == null)
		{
			throw new IOException("Content file not found in manifest zip file");
		}

		// entry still refers to the matched entry here because the loop left through break
		// whenever bytes was set.
		String name = entry.getName();

		if (name.equals(ENCRYPTED_CONTENT))
		{
			DesEncrypter decr = new DesEncrypter(Config.getConfig().getManifestPassword());
			bytes = decr.decrypt(bytes);

			if (bytes == null)
			{
				throw new IOException("Couldn't decrypt encrypted manifest");
			}
		}

		return new String(bytes, "UTF-8");
	}

	private ManifestBasedSet<RemoteFile> parse(String manifest) throws IOException
	{
		BufferedReader reader = new BufferedReader(new StringReader(manifest));

		ManifestBasedSet<RemoteFile> files = new ManifestBasedSet<RemoteFile>();

		String line = null;
		try
		{
			// Each line must hold seconds, size and path separated by tabs; an empty manifest
			// yields an empty set, and a short line or a bad number surfaces as an IOException.
			while ((line = reader.readLine()) != null)
			{
				StringTokenizer tokens = new StringTokenizer(line, "\t");

				long date = 1000L * Long.parseLong(tokens.nextToken());
				long size = Long.parseLong(tokens.nextToken());
				String fullPath = tokens.nextToken();
				RemoteFile file = new RemoteFileImpl(fullPath, size, date);
				files.add(file);
			}
			return files;
		}
		catch (NoSuchElementException ex)
		{
			throw new IOException(ex);
		}
		catch (NumberFormatException ex)
		{
			throw new IOException("For manifest line: " + line, ex);
		}
	}

	/**
	 * Reports whether any entry's full path starts with prefix, checking only the first entry at
	 * or after a probe entry made from the prefix in the set's order.
	 */
	synchronized boolean containsPrefix(String prefix)
	{
		RemoteFile test = new RemoteFileImpl(prefix);

		// First entry at or after the prefix in sort order
		RemoteFile floor = content.ceiling(test);

		if (floor != null && floor.getFullPath().startsWith(prefix))
		{
			return true;
		}

		return false;
	}

	static class ManifestBasedSet<RemoteFile> extends TreeSet<RemoteFile>
	{
		private ManifestBasedSet()
		{
		}
	}

}
