/*
 * Writes scalars, arrays, strings and attributes into nested groups through the static HDF5
 * helper, reopens the file to add more, then reads everything back with the raw HDF5 library to
 * check values, compression and attributes.
 */
package se.belbezo.math.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HDF5Test {

    @TempDir
    File dir;

    @Test
    void writesDataAndAttributesUnderNestedGroupsAndReopensForWriting() throws Exception {
        String name = new File(dir, "t.h5").getPath();
        // The helper holds one open file at a time: create or open it, write by group path and
        // name, then close it.
        HDF5.createFile(name);
        // Writing under /a/b/ in a new file expects the groups a and b to be created on the way.
        HDF5.writeData("/a/b/", "x", 42.0);
        HDF5.writeData("/a/", "v", new double[]{1, 2, 3});
        // The attribute n is attached to the dataset v in group /a.
        HDF5.writeAttribute("/a/", "v", "n", new int[]{2, 3});
        // The attribute unit is attached to group a, addressed through its parent /.
        HDF5.writeAttribute("/", "a", "unit", "kg");
        HDF5.closeFile();
        // Reopening an existing file must keep the earlier contents and allow new groups to be
        // added.
        HDF5.openFile(name);
        HDF5.writeData("/c/", "m", new double[][]{{1, 2}, {3, 4}});
        HDF5.writeData("/c/", "k", new double[][][]{{{1, 2}, {3, 4}}, {{5, 6}, {7, 8}}});
        HDF5.writeData("/c/", "s", new String[]{"ab", "cde"});
        HDF5.closeFile();

        // The file is opened read-only with the raw library and closed in finally, so a failed
        // assertion does not leave it open.
        long f = H5.H5Fopen(name, HDF5Constants.H5F_ACC_RDONLY, HDF5Constants.H5P_DEFAULT);
        try {
            assertArrayEquals(new double[]{42}, (double[]) read(f, "/a/b/x", new double[1]));
            assertArrayEquals(new double[]{1, 2, 3}, (double[]) read(f, "/a/v", new double[3]));
            assertArrayEquals(new double[][]{{1, 2}, {3, 4}}, (double[][]) read(f, "/c/m", new double[2][2]));
            assertArrayEquals(new double[][][]{{{1, 2}, {3, 4}}, {{5, 6}, {7, 8}}}, (double[][][]) read(f, "/c/k", new double[2][2][2]));
            assertArrayEquals(new String[]{"ab", "cde"}, (String[]) read(f, "/c/s", new String[2]));
            long d = H5.H5Dopen(f, "/a/v", HDF5Constants.H5P_DEFAULT);
            long p = H5.H5Dget_create_plist(d);
            int[] flags = {0}, cd = {0}, config = {0};
            // Filter index 0 of v's creation property list is expected to be deflate, so the
            // helper writes arrays compressed.
            assertEquals(HDF5Constants.H5Z_FILTER_DEFLATE,
                    H5.H5Pget_filter(p, 0, flags, new long[]{1}, cd, 8, new String[1], config));
            H5.H5Pclose(p);
            H5.H5Dclose(d);

            int[] n = new int[2];
            long a = H5.H5Aopen_by_name(f, "/a/v", "n", HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
            H5.H5Aread(a, HDF5Constants.H5T_NATIVE_INT, n);
            H5.H5Aclose(a);
            assertArrayEquals(new int[]{2, 3}, n);
            // The string attribute is read with its own stored type into a 2-byte buffer, the
            // length of the text written.
            byte[] unit = new byte[2];
            a = H5.H5Aopen_by_name(f, "/a", "unit", HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
            long t = H5.H5Aget_type(a);
            H5.H5Aread(a, t, unit);
            H5.H5Tclose(t);
            H5.H5Aclose(a);
            assertEquals("kg", new String(unit));
        } finally {
            H5.H5Fclose(f);
        }
    }

    /**
     * Reads a whole dataset into buf and returns it for casting: String arrays through the
     * variable-length string read, anything else as native doubles, with the type and dataset
     * handles closed after the read.
     */
    private static Object read(long file, String name, Object buf) throws Exception {
        long d = H5.H5Dopen(file, name, HDF5Constants.H5P_DEFAULT);
        long t = H5.H5Dget_type(d);
        if (buf instanceof String[])
            H5.H5Dread_VLStrings(d, t, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, (String[]) buf);
        else
            H5.H5Dread(d, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, buf);
        H5.H5Tclose(t);
        H5.H5Dclose(d);
        return buf;
    }
}
