package Core;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

/** 资源包类 */
public final class ResourcePack {

    private InputStream stream;     // 流
    private String path;            // 流路径
    private int count;              // 索引数
    private int[] ids;              // index: id
    private String[] names;         // index: name
    private int[] offsets;          // index: offset
    private int[] sizes;            // index: size
    
    // 打开包文件
    public final boolean open(String packagePath)
    {
        // 打开流，取索引表
        try
        {
            path = packagePath;
            stream = this.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(stream);
            if (stream == null) {
                return false;
            }
            count = data.readInt();
            names   = new String[count];
            ids     = new int[count];
            offsets = new int[count];
            sizes   = new int[count];
            for (int i = 0; i < count; i++)
            {
                // 索引id
                ids[i] = data.readInt();
                // 索引name
                byte[] bs = new byte[data.readInt()];
                // readFully reads the whole name, however many reads the stream needs.
                data.readFully(bs);
                // Uses the platform default encoding.
                names[i] = new String(bs);
                // 索引offset
                offsets[i] = data.readInt();
                // 索引size
                sizes[i] = data.readInt();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("Open Package file error ");
            // A broken index holds no entries, so readEntry finds none.
            count = 0;
            try {
                stream.close();
            } catch (Exception ex) {
            }
            return false;
        }

        // Returns false when the resource is missing or its index cannot be read. A read error is
        // printed.
        return true;
    }

    // 关闭包文件
    public final void close()
    {
        // Only the index arrays are dropped and count is kept, so readEntry must not be called
        // after close.
        names = null;
        ids = null;
        offsets = null;
        sizes = null;
    }

    // 根据文件名从包中读取文件
    public final byte[] readEntry(String name)
    {
        // 查找index
        int index = -1;
        // The first exact name match wins, so a later duplicate name is never read. Returns null
        // when nothing matches or count is 0.
        for (int i = 0; i < count; i++) {
            if (names[i].compareTo(name) == 0) {
                index = i;
                break;
            }
        }
        // 读文件
        if (index != -1) {
            byte[] bs = new byte[sizes[index]];
            try {
                // Reopens the resource for every read and skips to the entry's offset, so entries
                // can be read in any order.
                stream = this.getClass().getResourceAsStream(path);
                DataInputStream data = new DataInputStream(stream);
                // skipBytes and readFully go on until the offset is passed and the entry is whole.
                if (data.skipBytes(offsets[index]) != offsets[index]) {
                    throw new EOFException();
                }
                data.readFully(bs);
                stream.close();
            } catch (Exception e) {
                System.out.println("Read FileData [" + name + "] from stream error!");
                // An entry that could not be read whole is not returned.
                bs = null;
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
            return bs;
        }
        // 未找到
        return null;
    }

}
