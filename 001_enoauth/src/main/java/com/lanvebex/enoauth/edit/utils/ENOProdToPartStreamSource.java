package com.lanvebex.enoauth.edit.utils;

import com.matrixone.client.fcs.InputStreamSource_3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cursor over parallel arrays: every getter reads the entry at _fileIndex, which starts at 0 and
 * moves only through next() and reset().
 */
public class ENOProdToPartStreamSource implements InputStreamSource_3{
    private File [] _file;
    private String[]  _filenames;
    private String[] _correlationIDs;
    private int _fileIndex;
  
    /**
     * Constructor to initialize the list of files to upload or attach.
     * @array_file should have the list of file objects.
     */
    public ENOProdToPartStreamSource(File array_file[], String[] filenames, String[] correlationIDs)
    {
        // The copies keep the cursor independent of later changes to the caller's arrays.
        _file = new File[array_file.length];
        _filenames = new String[filenames.length];
        _correlationIDs = new String[correlationIDs.length];
        // All three arrays must have the same length, because one index addresses file, name and
        // correlation ID together; otherwise IllegalArgumentException.
        if(array_file.length==filenames.length && filenames.length==correlationIDs.length){

            System.arraycopy(filenames, 0, _filenames, 0, filenames.length);
            System.arraycopy(correlationIDs, 0, _correlationIDs, 0, correlationIDs.length);
            for(int i=0; i< _file.length;i++) {
                // Relative paths are resolved against the working directory at construction time,
                // not at upload time.
                _file[i]=new File(array_file[i].getAbsolutePath());
            }
            _fileIndex=0;
        } else{
            throw new IllegalArgumentException("#file!=#correlationID!=#filname");
        }
    }
    
    /**
     * Return the InputStream.
     * @return InputStream.
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException
    {
        
        InputStream inputStream = null;
        
        try {
            // Opens a new stream on every call, so the caller owns and must close each one.
            inputStream = new BufferedInputStream(new FileInputStream(_file[_fileIndex]) );
        } catch (IOException e) {
            System.out.println("Error: getInputStream()");
            System.out.println(e.getMessage());
            throw e;
        }
        
        return inputStream;
    }

  
    /**
     * Provide the file name of the file to be attached, including the extention.
     * @return String
     */
    public String getFileName()
    {
        // Valid only while hasNext() is true; past the last entry this throws
        // ArrayIndexOutOfBoundsException.
        return _filenames[_fileIndex];
    }
    
    /**
     * To indicate that more files remain to be attached.
     * @return boolean
     */
    public boolean hasNext()
    {
        // For 3 files, true for cursor 0..2 and false once next() has been called three times.
        return (_fileIndex<_file.length);
    }
    
    /**
     * Gets the Format 
     * @return always null
     */
    public String getFormat()
    {
        return null;
    }
    
    /**
     * Returns the length of the file to be uploaded.
     * 
     */
    public long getFileSize()
    {
        return _file[_fileIndex].length();
    }

  

	@Override
	public void next()
	{
		_fileIndex++;
		
	}

	@Override
	public void reset()
	{
		// Rewinds the cursor so the same files can be streamed again.
		_fileIndex = 0;
	
		
	}
	
    /**
     * Returns the corelation ID
     * 
     */
   public String getCorelationID()
   {
       return _correlationIDs[_fileIndex];
   }
}
