/*
 * Lets MapDB keep IPath values by writing each one as a single writeUTF string of its portable
 * form and rebuilding it with Path.fromPortableString.
 */
package com.e1c.langtool.collector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.mapdb.Serializer;

/**
 * MapDB serializer of workspace paths, kept as their portable string.
 */
public class PathSerializer
    implements Serializer<IPath>, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public void serialize(DataOutput out, IPath path) throws IOException
    {
        out.writeUTF(path.toPortableString());
    }

    @Override
    public IPath deserialize(DataInput in, int available) throws IOException
    {
        return Path.fromPortableString(in.readUTF());
    }

    @Override
    public int fixedSize()
    {
        // -1 marks variable-size records, since writeUTF stores a two-byte length before the
        // encoded bytes.
        return -1;
    }
}
