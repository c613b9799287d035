/*
 * Writes numbers and strings into one HDF5 file through the HDF5 Java library: scalars and 1-D,
 * 2-D or 3-D double arrays become datasets, and int or string arrays become attributes on an
 * existing group or dataset. Every method is static and shares one file handle, so createFile or
 * openFile must run before any write, and closeFile afterwards; close then shuts the library
 * itself. Each write first calls fixGroup to create any missing groups on its path, then opens a
 * dataspace, creates and writes the object, and closes the handles it opened. When no file is
 * open, dataset creation is skipped and nothing is written. main runs a small example that builds
 * a file this way.
 */
package se.belbezo.math.io;

import hdf.hdf5lib.H5;
import hdf.hdf5lib.HDF5Constants;
import hdf.hdf5lib.exceptions.HDF5LibraryException;

import java.io.File;

public class HDF5 {
 
    /**
     * Handle of the single file that every write targets; -1 means no file is open, and the writes
     * check it before creating anything.
     */
    static long file_id = -1;
    /**
     * Scratch handles that each write overwrites in turn; they carry nothing from one call to the
     * next, and the 3-D write uses local variables of the same names instead.
     */
    static long dataspace_id = -1;
    static long dataset_id = -1;

    public static void createFile(String FILENAME) throws Exception {
        // H5F_ACC_TRUNC replaces any existing file of that name, and both property lists are left
        // at their defaults.
        file_id = H5.H5Fcreate(FILENAME, HDF5Constants.H5F_ACC_TRUNC, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
    }

    public static void openFile(String FILENAME) throws Exception {
        // Opened read-write so the write methods can add groups, datasets and attributes to the
        // existing file.
        file_id = H5.H5Fopen(FILENAME, HDF5Constants.H5F_ACC_RDWR, HDF5Constants.H5P_DEFAULT);
    }

    public static void closeFile() throws Exception{
        try {
            // The guard makes a second closeFile harmless; if H5Fclose throws, the rethrow skips
            // the reset below and file_id keeps its old value.
            if (file_id >= 0)
                H5.H5Fclose(file_id);
        } catch (Exception ex) {
            throw ex;
        }

        file_id = -1;
    }

    public static void close() throws HDF5LibraryException{
        // Acts on the library as a whole rather than on file_id, which it leaves unchanged.
        H5.H5close();
    }

    public static void disableErrorLogs(){
        H5.H5error_off();
    }

    public static void deleteFile(String FILENAME){
        File file = new File(FILENAME);
        // A missing file is a no-op, and the result of delete is ignored.
        if (file.exists())
            file.delete();
    }

    /**
     * Walks a slash-separated path and creates each level that is missing. For
     * "/subgrupp/hejhopp/" the split gives "", "subgrupp" and "hejhopp", so the names tried are
     * "//", "///subgrupp" and "///subgrupp/hejhopp". With no file open, the method does nothing.
     */
    private static void fixGroup(String name) throws Exception{
        if (file_id >= 0) {
            long gid = -1;
            // String.split drops trailing empty strings but keeps a leading one, so a leading
            // slash adds one extra step to the loop.
            String[] groups = name.split("/");
            name="/";
            for (int i=0; i<groups.length; i++) {
                name = name + "/" + groups[i];
                try {
                    // Opening and at once closing only tests whether the group exists; a failed
                    // open lands in the catch, which creates it, and a failed create propagates to
                    // the caller.
                    gid = H5.H5Gopen(file_id, name, HDF5Constants.H5P_DEFAULT);

                    H5.H5Gclose(gid);

                } catch (Exception ex) {
                    gid = H5.H5Gcreate(file_id, name, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);
                    H5.H5Gclose(gid);
                }
            }
        }

    }

    /**
     * A scalar is stored as a one-element 1-D dataset of big-endian 64-bit floats, converted from
     * native doubles on write. The full name is path+dset_name, so path must end with a slash.
     */
    public static void writeData(String path, String dset_name, double data) throws Exception{
        fixGroup(path);
        long[] dims = new long[1];
        dims[0] = 1;

        // A null maximum-size array fixes the dataspace at its current size.
        dataspace_id = H5.H5Screate_simple(1, dims, null);
        // Reset first, so a failed or skipped create leaves -1 and the write and close below are
        // skipped.
        dataset_id = -1;
        if (file_id >= 0 && dataspace_id >= 0)
            dataset_id = H5.H5Dcreate(file_id, path+dset_name, HDF5Constants.H5T_IEEE_F64BE, dataspace_id, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);

        // H5S_ALL writes the whole dataspace from the given buffer.
        if (dataset_id >= 0)
            H5.H5Dwrite(dataset_id, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, new double[]{data});
        if (dataset_id >= 0)
            H5.H5Dclose(dataset_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);
    }

    /**
     * Stores a 1-D array deflate-compressed at level 9, with one chunk spanning the whole array;
     * for {42.0, 43.0}, dims and chunk are both [2].
     */
    public static void writeData(String path, String dset_name, double[] data) throws Exception{
        fixGroup(path);
        long[] dims = new long[1];
        dims[0] = data.length;
        // Create dataspace.  Setting maximum size to NULL sets the maximum
        // size to be the current size.
        //
        dataspace_id = H5.H5Screate_simple(1, dims, null);
        // Create the dataset creation property list.
        //
        long dcpl_id = H5.H5Pcreate(HDF5Constants.H5P_DATASET_CREATE);

        if(dcpl_id >= 0){
            // Set the chunk size.
            //
            H5.H5Pset_deflate(dcpl_id, 9);
            // HDF5 applies filters only to chunked layouts, so deflate needs this chunk setting.
            H5.H5Pset_chunk(dcpl_id, 1, dims);

        }
        dataset_id = -1;
        if (file_id >= 0 && dataspace_id >= 0)
            dataset_id = H5.H5Dcreate(file_id, path+dset_name, HDF5Constants.H5T_IEEE_F64BE, dataspace_id, HDF5Constants.H5P_DEFAULT, dcpl_id, HDF5Constants.H5P_DEFAULT);

        if (dataset_id >= 0)
            H5.H5Dwrite(dataset_id, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, data);
        if (dataset_id >= 0)
            H5.H5Dclose(dataset_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);
    }

    /**
     * The column count is taken from data[0], so rows are assumed to share that length, and an
     * empty outer array throws at once. For {{42,43},{44,45}}, dims and the single chunk are [2,
     * 2].
     */
    public static void writeData(String path, String dset_name, double[][] data) throws Exception{
        fixGroup(path);

        long[] dims = new long[2];
        dims[0] = data.length;
        dims[1] = data[0].length;
        // Create dataspace.  Setting maximum size to NULL sets the maximum
        // size to be the current size.
        //
        dataspace_id = H5.H5Screate_simple(2, dims, null);
        // Create the dataset creation property list.
        //
        long dcpl_id = H5.H5Pcreate(HDF5Constants.H5P_DATASET_CREATE);
        if (dcpl_id >= 0) {
            // Set the chunk size.
            //
            H5.H5Pset_deflate(dcpl_id, 9);
            H5.H5Pset_chunk(dcpl_id, 2, dims);

        }
        dataset_id = -1;
        if (file_id >= 0 && dataspace_id >= 0)
            dataset_id = H5.H5Dcreate(file_id, path+dset_name, HDF5Constants.H5T_IEEE_F64BE, dataspace_id, HDF5Constants.H5P_DEFAULT, dcpl_id, HDF5Constants.H5P_DEFAULT);

        if (dataset_id >= 0)
            H5.H5Dwrite(dataset_id, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, data);
        if (dataset_id >= 0)
            H5.H5Dclose(dataset_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);

    }

    /**
     * As the 2-D case, with the sizes of the second and third axes taken from data[0] and
     * data[0][0].
     */
    public static void writeData(String path, String dset_name, double[][][] data) throws Exception{
        fixGroup(path);

        long[] dims = new long[3];
        dims[0] = data.length;
        dims[1] = data[0].length;
        dims[2] = data[0][0].length;

        // Create dataspace.  Setting maximum size to NULL sets the maximum
        // size to be the current size.
        //
        long dataspace_id = H5.H5Screate_simple(3, dims, null);
        // Create the dataset creation property list.
        //

        long dcpl_id = H5.H5Pcreate(HDF5Constants.H5P_DATASET_CREATE);
        if (dcpl_id >= 0) {
            // Set the chunk size.
            //
            H5.H5Pset_deflate(dcpl_id, 9);
            H5.H5Pset_chunk(dcpl_id, 3, dims);

        }
        long dataset_id = -1;
        if (file_id >= 0 && dataspace_id >= 0)
            dataset_id = H5.H5Dcreate(file_id, path+dset_name, HDF5Constants.H5T_IEEE_F64BE, dataspace_id, HDF5Constants.H5P_DEFAULT, dcpl_id, HDF5Constants.H5P_DEFAULT);

        if (dataset_id >= 0)
            H5.H5Dwrite(dataset_id, HDF5Constants.H5T_NATIVE_DOUBLE, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, data);
        if (dataset_id >= 0)
            H5.H5Dclose(dataset_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);
    }

    /**
     * Stores variable-length C strings through H5Dwrite_VLStrings, without chunking or
     * compression.
     */
    public static void writeData(String path, String dset_name, String[] data) throws Exception{
        fixGroup(path);

        long[] dims = new long[1];
        dims[0] = data.length; // dataset dimensions
        dataspace_id = H5.H5Screate_simple(1, dims, null);
        // The predefined type is copied so that setting its size to variable changes only this
        // copy.
        long type_id = H5.H5Tcopy(HDF5Constants.H5T_C_S1);
    	H5.H5Tset_size(type_id, HDF5Constants.H5T_VARIABLE);
        dataset_id = -1;
        if (file_id >= 0 && type_id >= 0 && dataspace_id >= 0)
            dataset_id = H5.H5Dcreate(file_id, path+dset_name, type_id, dataspace_id, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);

        if (dataset_id >= 0)
            H5.H5Dwrite_VLStrings(dataset_id, type_id, HDF5Constants.H5S_ALL, HDF5Constants.H5S_ALL, HDF5Constants.H5P_DEFAULT, data);
        if (dataset_id >= 0)
            H5.H5Dclose(dataset_id);
        if (type_id >= 0)
            H5.H5Tclose(type_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);

    }

    public static void writeAttribute(String path, String dset_name, String attribute, int attr_data) throws Exception{
        // A single int is wrapped in a one-element array and stored the same way.
        writeAttribute(path, dset_name, attribute, new int[]{attr_data});
    }

    /**
     * Adds a 32-bit big-endian integer attribute to the object at path+dset_name. That object must
     * already exist, because H5Oopen below throws for a missing path.
     */
    public static void writeAttribute(String path, String dset_name, String attribute, int[] attr_data) throws Exception{
        fixGroup(path);

        long[] aspace_dims = new long[1];
        aspace_dims[0] = attr_data.length;
        boolean isgroup = false;
        long foo = H5.H5Oopen( file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
        int bar = H5.H5Iget_type(foo);
        if(bar == HDF5Constants.H5O_TYPE_GROUP || bar == HDF5Constants.H5O_TYPE_NAMED_DATATYPE)
            isgroup = true;
        H5.H5Oclose(foo);


        dataset_id = -1;
        if (file_id >= 0) {
            // isgroup decides between the group and dataset open calls, and the matching close
            // call at the end uses the same flag.
            if(isgroup)
                dataset_id = H5.H5Gopen(file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
            else
                dataset_id = H5.H5Dopen(file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
        }

        dataspace_id = H5.H5Screate_simple(1, aspace_dims, null);

        long attribute_id = -1;
        if (dataset_id >= 0 && dataspace_id >= 0)
            attribute_id = H5.H5Acreate(dataset_id, attribute, HDF5Constants.H5T_STD_I32BE, dataspace_id, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);

        if (attribute_id >= 0)
            H5.H5Awrite(attribute_id, HDF5Constants.H5T_NATIVE_INT, attr_data);
        if (attribute_id >= 0)
            H5.H5Aclose(attribute_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);

        if (dataset_id >= 0) {
            if(isgroup)
                H5.H5Gclose(dataset_id);
            else
                H5.H5Dclose(dataset_id);
        }
    }

    public static void writeAttribute(String path, String dset_name, String attribute, String attr_data) throws Exception{
        // A single string is wrapped in a one-element array.
        writeAttribute(path, dset_name, attribute, new String[]{attr_data});
    }

    /**
     * Stores fixed-length strings. SDIM is the longest length plus one: for {"tjoff", "tjoff2"},
     * SDIM is 7, the file type holds 6 bytes per string and the C memory type holds 7, and the
     * buffer is 2 by 7 bytes.
     */
    public static void writeAttribute(String path, String dset_name, String attribute, String[] attr_data) throws Exception{
        long filetype_id, memtype_id;
        int SDIM = 0;
        int DIM0 = attr_data.length;
        int RANK = 1;

        for(int i=0; i<DIM0; i++)
            SDIM=Math.max(SDIM, attr_data[i].length());
        SDIM++;

        long[] dims = new long[1];
        dims[0] = DIM0;

        byte [][] dset_data = new byte[DIM0][SDIM];

        fixGroup(path);
        boolean isgroup = false;
        long foo = H5.H5Oopen( file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
        int bar = H5.H5Iget_type(foo);
        if(bar == HDF5Constants.H5O_TYPE_GROUP || bar == HDF5Constants.H5O_TYPE_NAMED_DATATYPE)
            isgroup = true;
        H5.H5Oclose(foo);

        // The file copy of the Fortran string type is sized without the terminator byte, while the
        // C memory type below includes it.
        filetype_id = H5.H5Tcopy(HDF5Constants.H5T_FORTRAN_S1);
        if (filetype_id >= 0) H5.H5Tset_size(filetype_id, SDIM -1);


        memtype_id = H5.H5Tcopy(HDF5Constants.H5T_C_S1);
        if (memtype_id >= 0) H5.H5Tset_size(memtype_id, SDIM);

        dataspace_id = H5.H5Screate_simple(RANK, dims, null);

        dataset_id = -1;
        if (file_id >= 0 && dataspace_id >= 0) {
            if(isgroup)
                dataset_id = H5.H5Gopen(file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
            else
                dataset_id = H5.H5Dopen(file_id, path+dset_name, HDF5Constants.H5P_DEFAULT);
        }

        long attribute_id = -1;
        if (dataset_id >= 0 && dataspace_id >= 0)
            attribute_id = H5.H5Acreate(dataset_id, attribute, filetype_id, dataspace_id, HDF5Constants.H5P_DEFAULT, HDF5Constants.H5P_DEFAULT);

        // Each char is narrowed to its low byte, and the bytes past a string's end are zero; since
        // SDIM exceeds every length, each row ends with at least one zero.
        for(int indx = 0; indx < DIM0; indx++)
            for(int jndx = 0; jndx < SDIM; jndx++)
                if(jndx < attr_data[indx].length())
                    dset_data[indx][jndx] = (byte)attr_data[indx].charAt(jndx);
                else
                    dset_data[indx][jndx] = (byte)0;

        if (attribute_id >= 0 && memtype_id >= 0)
            H5.H5Awrite(attribute_id, memtype_id, dset_data);
        if (attribute_id >= 0)
            H5.H5Aclose(attribute_id);
        if (dataset_id >= 0) {
            if(isgroup)
                H5.H5Gclose(dataset_id);
            else
                H5.H5Dclose(dataset_id);
        }
        if (filetype_id >= 0)
            H5.H5Tclose(filetype_id);
        if (memtype_id >= 0)
            H5.H5Tclose(memtype_id);
        if (dataspace_id >= 0)
            H5.H5Sclose(dataspace_id);

    }

    /**
     * Reports deflate as usable only when its filter constant is nonzero and the library says both
     * encoding and decoding are enabled. An exception in either step is printed and control falls
     * through, so the result can still be true.
     */
    private static boolean checkGzipFilter() {
        try {
            int available = HDF5Constants.H5Z_FILTER_DEFLATE;
            if (available == 0) {
                System.out.println("gzip filter not available.");
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {

            int filter_info = H5.H5Zget_filter_info(HDF5Constants.H5Z_FILTER_DEFLATE);

            if ((filter_info & HDF5Constants.H5Z_FILTER_CONFIG_ENCODE_ENABLED) == 0 ||
                    (filter_info & HDF5Constants.H5Z_FILTER_CONFIG_DECODE_ENABLED) == 0) {
                System.out.println("gzip filter not available for encoding and decoding.");
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * @param args the command line arguments
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

    	System.out.println("checkGzipFilter() " + checkGzipFilter());

        String FILENAME = "H5_CreateFile.h5";

        /*
         * First remove the file if it all ready exists.
         */
        deleteFile(FILENAME);

        /*
         * Create a new file using H5F_ACC_TRUNC access,
         * default file creation properties, and default file
         * access properties.
         */
        createFile(FILENAME);

        // Creates nested groups on their own, with no dataset under them.
        fixGroup("/subgrupp/hejhopp/");

        // Creates group /apan/ and dataset /apan/test; the two attribute calls then attach to that
        // dataset.
        writeData("/apan/", "test", 42.0);
        writeAttribute("/apan/", "test", "dim", new int[]{2, 3});
        writeAttribute("/apan/", "test", "tja", new String[]{"tjoff", "tjoff2"});

        writeData("/ola/", "test2", new double[]{42.0, 43.0});

        writeData("/jag/e/en/apa/", "test3", new double[][]{{42.0, 43.0}, {44.0, 45.0}});

        // Closes only the file; the library itself is not shut here through close.
        closeFile();
    }
}
