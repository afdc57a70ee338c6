/*
 * Lets each thread choose how `openInput` reads a file: through the memory-mapped input inherited
 * from `MMapDirectory`, or through a `FileChannel`-based NIO input. A thread calls
 * `setUseNioInput` first, and its later `openInput` calls follow that choice. Other threads, and
 * threads that never set the flag, keep getting mapped inputs.
 */
package org.apache.lucene.store;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class MMapDirectoryWithSwitchableNIOInput extends MMapDirectory {

    /**
     * Holds one flag per thread. A thread that never called `setUseNioInput` reads null here,
     * which `openInput` treats the same as false.
     */
    private ThreadLocal<Boolean> useNioInput = new ThreadLocal<>();

    public MMapDirectoryWithSwitchableNIOInput(Path path, LockFactory lockFactory) throws IOException {
        super(path, lockFactory);
    }

    public MMapDirectoryWithSwitchableNIOInput(Path path) throws IOException {
        super(path);
    }

    public MMapDirectoryWithSwitchableNIOInput(Path path, int maxChunkSize) throws IOException {
        super(path, maxChunkSize);
    }

    public MMapDirectoryWithSwitchableNIOInput(Path path, LockFactory lockFactory, int maxChunkSize) throws IOException {
        super(path, lockFactory, maxChunkSize);
    }

    public void setUseNioInput(boolean use) {
        useNioInput.set(use);
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        // `Boolean.TRUE.equals` accepts the null of an unset thread without unboxing it, so only
        // an explicit true switches the input type.
        if (Boolean.TRUE.equals(useNioInput.get())) {
            // The directory checks run before the channel is opened, so a closed directory or a
            // rejected name fails without leaving an open file handle.
            ensureOpen();
            ensureCanRead(name);
            Path path = getDirectory().resolve(name);
            final FileChannel fc = FileChannel.open(path, StandardOpenOption.READ);
            return new NIOFSDirectory.NIOFSIndexInput("NIOFSIndexInput(path=\"" + path + "\")", fc, context);
        }
        return super.openInput(name, context);
    }
}
