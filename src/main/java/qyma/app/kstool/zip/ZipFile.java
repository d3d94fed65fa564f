package qyma.app.kstool.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ZipFile extends java.util.zip.ZipFile {

    public ZipFile(File file) throws IOException {
        super(file);
    }

    public ZipFile(String name) throws IOException {
        super(name);
    }

    // null when the archive has no such entry
    @Override
    public ZipEntry getEntry(String name) {
        java.util.zip.ZipEntry entry = super.getEntry(name);
        return entry == null ? null : new ZipEntry(entry);
    }

    public Enumeration<ZipEntry> getEntries() {
        List<ZipEntry> list = new ArrayList<>();
        for (Enumeration<? extends java.util.zip.ZipEntry> en = entries(); en.hasMoreElements(); ) {
            list.add(new ZipEntry(en.nextElement()));
        }
        return Collections.enumeration(list);
    }
}
