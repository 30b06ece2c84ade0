/*
 * Reads, writes, appends, renames and deletes files under the external storage directory, and
 * compares dotted three-part version strings. Most methods build a path from the storage root plus
 * a relative FilePath, call mkdirs on it, and then open a stream. writeText_continue appends only
 * when GlobalVar.WriteDebug equals "true". writeText_log appends every time, is synchronized on
 * the class, and reports its own failures through writeText_continue. CheckVersion reads a version
 * string from a fixed header slot and compares it the same way CompareVersion does, with a
 * tie-inclusive variant for the second phase.
 */
package nfc.api.general_fun;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import nfc.api.GlobalVar;

public class file_stream {	
	public  void file_get(String FileNM) {
		  File SDCardRoot = Environment.getExternalStorageDirectory();
		  //Get the text file
		  File file= new File(SDCardRoot,FileNM);
		  //Read text from file
		  InputStream in = null;  
		  try {
		  in = new BufferedInputStream(new FileInputStream(file));
		   //hard code, find better way to input  -- burden 
		  	byte[] InBuf =new byte[1024];
			in.read(InBuf);
		  }
		  catch (Exception e) {
		   e.printStackTrace();
		  }finally{
			  if(in !=null){
				  try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			  }
		  }
	}
	
	//Byte stream
	public static boolean writeText(String FilePath, String FileNM, String data) {
		   
		   // FileOutputStream is opened without the append flag, so any existing file is replaced;
		   // mkdirs first creates any missing directories under the storage root.
		   try {
			  File sdCard = Environment.getExternalStorageDirectory();
			  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
			  directory.mkdirs();
		   
		   File file = new File(directory, FileNM);
		   FileOutputStream fOut = new FileOutputStream(file);
		 
		   OutputStreamWriter osw = new OutputStreamWriter(fOut);	   
		  osw.write(data);
		   osw.flush();
		   osw.close();
		  } catch (IOException ioe) {
		   ioe.printStackTrace();
		   
		  }
		  // The result is true even after a caught IOException, so callers cannot detect a failed
		  // write from it.
		  return true;
		 }
	
	 public static String Read_file(String FileNM) {
		 // The result stays null when the file cannot be opened or read.
		 String result =null;
			  File SDCardRoot = Environment.getExternalStorageDirectory();
			  //Get the text file
			  File file= new File(SDCardRoot,FileNM);
		  //Read text from file
		  InputStream in = null;  
		  try {
		  in = new BufferedInputStream(new FileInputStream(file));
		   //hard code, find better way to input  -- burden 
		  	byte[] InBuf =new byte[1024];
			in.read(InBuf);
			// A single read fills at most 1024 bytes. For a 10-byte file the other 1014 bytes stay
			// zero, and trim drops them because they are at or below space.
			result = new String(InBuf).trim();
		  }
		  catch (Exception e) {
		   e.printStackTrace();
		  }finally{
			  if(in !=null){
				  try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			  }
		  }
		  return result;
		 }
	 
	 /**
	  * FileNM is used as a full path here, not as a name under the storage root.
	  */
	 public static String readSavedData(String FileNM) {  
		  
		  String datax = "";
		  
		  try
		  {
		   @SuppressWarnings("resource")
		   File fl=new File(FileNM);
		   FileInputStream fIn = new FileInputStream(fl);   
		   InputStreamReader isr = new InputStreamReader(fIn);   
		   BufferedReader buffreader = new BufferedReader(isr);   
		    
		   String readString = buffreader.readLine( );   
		    
		   while (readString != null)  
		   {   
		    // Line breaks are dropped, so a file holding "a", newline, "b" returns "ab"; a missing
		    // file or an empty file gives "".
		    datax = datax + readString;   
		    readString = buffreader.readLine( );   
		   }
		   
		   // Closing the reader also closes the FileInputStream under it.
		   isr.close();
		   
		  } catch (IOException ioe) {  
		    ioe.printStackTrace();
		   }
		  return datax;
		 }
	 
	public static boolean writeText_continue(String FilePath, String FileNM, String data, boolean NewFile) {
		try{   
			// Nothing is written unless debug is on, yet the method still returns true.
			if(GlobalVar.WriteDebug.equals("true")){ 
			  File sdCard = Environment.getExternalStorageDirectory();
			  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
			  directory.mkdirs(); 
			  File file = new File(directory, FileNM);
			  // The true flag opens the file in append mode, so data is added at the end and the
			  // NewFile argument plays no part.
			  FileOutputStream fOut = new FileOutputStream(file, true);
			  OutputStreamWriter osw = new OutputStreamWriter(fOut);	  
			  osw.write(data);
			  osw.flush();
			  osw.close();
			}
		  } catch (IOException ioe) {
		   ioe.printStackTrace();		   
		  }
		  return true;
	}

	/**
	 * Being static synchronized, calls lock on the class, so two writeText_log appends never run
	 * at the same time; writeText_continue holds no lock.
	 */
	public synchronized static boolean writeText_log(String FilePath, String FileNM, String data, boolean NewFile) {
		try{   
			File sdCard = Environment.getExternalStorageDirectory();
			File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
			directory.mkdirs(); 
			File file = new File(directory, FileNM);
			FileOutputStream fOut = new FileOutputStream(file, true);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);	  
			osw.write(data);
			osw.flush();
			osw.close();
		  } catch (Exception ioe) {
		   ioe.printStackTrace();	
		   // The error goes to Info/log.txt through writeText_continue, which writes only in debug
		   // mode.
		   file_stream.writeText_continue("Info", "log.txt","file write: ,"+ioe.toString()+"\n",true);
		  }
		  return true;
	}
	
	
	//Append data to every file in the directory
	 public static void handle_all_file(String FilePath, String data) throws IOException{
	      File sdCard = Environment.getExternalStorageDirectory();
		  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
		  directory.mkdirs();
		  FileOutputStream fOut =null;
		  File[] file = directory.listFiles();
		  for(int i=0;i<file.length;i++)
		  {
			// Only regular files get the data; subdirectories are skipped and not walked.
			if(file[i].isFile())
			{	
				fOut = new FileOutputStream(file[i], true);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);			
				osw.write(data);
				osw.flush();
				osw.close();
			}
		  }
	}
	
	 //Rename the last listed file of the directory
	 public static void Rename_LastOne(String FilePath, String ToFileNM) throws IOException{
		      File sdCard = Environment.getExternalStorageDirectory();
			  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
			  directory.mkdirs();
			  File[] file = directory.listFiles(); 
			  File to_file =new File(directory, ToFileNM);
			  
			  // File.listFiles gives no guaranteed order, so which file ends up last depends on
			  // the file system. For an empty directory the index is -1 and the access throws. The
			  // rename result is ignored.
			  file[file.length-1].renameTo(to_file);
	 }
	 
	 //Append data to files whose name contains KeyFileStr
	 public static void handle_specific_file(String FilePath, String KeyFileStr, String data) throws IOException{
	      File sdCard = Environment.getExternalStorageDirectory();
		  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
		  directory.mkdirs();
		  FileOutputStream fOut =null;
		  File[] file = directory.listFiles();
		  for(int i=0;i<file.length;i++)
		  {
			// The match is a plain substring test, so KeyFileStr "log" matches both "log.txt" and
			// "catalog.csv".
			if(file[i].getName().indexOf(KeyFileStr)!=-1)
			{	
				fOut = new FileOutputStream(file[i], true);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);			
				osw.write(data);
				osw.flush();
				osw.close();
			}
		  }
	}
	 public static void ChangeFileNM(String FilePath, String FromFileNM, String ToFileNM){
		      File sdCard = Environment.getExternalStorageDirectory();
			  File directory = new File (sdCard.getAbsolutePath() +"/" +FilePath);
			  directory.mkdirs();
			  File from_file =new File(directory, FromFileNM);
			  File to_file =new File(directory, ToFileNM);
			  // The boolean from renameTo is ignored, so a missing source file passes unnoticed.
			  from_file.renameTo(to_file);
	 }

	
	//Compares the version stored in the file header with VersionNO
	public static boolean CheckVersion(String FilePath, String FileNM, String VersionNO, boolean Is_2ndPhase) {
		File sdCard = Environment.getExternalStorageDirectory();
		// No slash is inserted here, unlike the other methods, so FilePath is joined directly to
		// the storage root path.
		File directory = new File (sdCard.getAbsolutePath() +FilePath);
		File file = new File(directory, FileNM);
		InputStream in = null;
		byte[] InBuf =new byte[32];
		byte[] VersionByte =new byte[16]; 
		try {
		  in = new BufferedInputStream(new FileInputStream(file));
		  //FW name max size is 32; FW version size is 16
		  in.read(InBuf,0,31);
		  for(int i=0;i<16;i++){
			  VersionByte[i]=InBuf[i+16];
		  } 
		  ArrayList<Integer> File_Ver_Int =new ArrayList<Integer>();
		  ArrayList<Integer> Original_Ver_Int =new ArrayList<Integer>();
		  // Trim removes trailing zero bytes and spaces from the 16-byte slot before parsing.
		  String Version_file =new String(VersionByte).trim(); 
		  try{
			  int first_index =Version_file.indexOf(".");
			  File_Ver_Int.add(0, Integer.valueOf((Version_file.substring(0, first_index))));
			  int second_index =Version_file.indexOf(".", first_index+1);
			  File_Ver_Int.add(1, Integer.valueOf((Version_file.substring(first_index+1, second_index))));
			  File_Ver_Int.add(2, Integer.valueOf((Version_file.substring(second_index+1, Version_file.length()))));
			  //End of Major, Minor version  
			 
			  first_index =VersionNO.indexOf(".");
			  Original_Ver_Int.add(0, Integer.valueOf((VersionNO.substring(0, first_index))));
			  second_index =VersionNO.indexOf(".", first_index+1);
			  Original_Ver_Int.add(1, Integer.valueOf((VersionNO.substring(first_index+1, second_index))));
			  Original_Ver_Int.add(2, Integer.valueOf((VersionNO.substring(second_index+1, VersionNO.length()))));
			  //Major First
			  if(!Is_2ndPhase){
				// The result is true only when VersionNO is strictly lower. For example, 1.2.3
				// against a file's 1.3.0 is true because the minor 2 is below 3, while equal
				// versions give false.
				return Original_Ver_Int.get(0) < File_Ver_Int.get(0) ? true :
				       Original_Ver_Int.get(0) > File_Ver_Int.get(0) ? false:
				       Original_Ver_Int.get(1) < File_Ver_Int.get(1) ? true:
				       Original_Ver_Int.get(1) > File_Ver_Int.get(1) ? false:
				       Original_Ver_Int.get(2) < File_Ver_Int.get(2) ? true:
				       Original_Ver_Int.get(2) > File_Ver_Int.get(2) ? false:false;
			 }//Is_2ndPhase==false
			  else if(Is_2ndPhase){
				  // The second phase also returns true on a tie: 1.2.3 against 1.2.3 reaches the
				  // final <= test and gives true.
				  return Is_2ndPhase ?(Original_Ver_Int.get(0) < File_Ver_Int.get(0)? true:
					    Original_Ver_Int.get(0) > File_Ver_Int.get(0) ? false:
					    Original_Ver_Int.get(1) < File_Ver_Int.get(1) ? true:
					    Original_Ver_Int.get(1) > File_Ver_Int.get(1) ? false:
					    Original_Ver_Int.get(2) < File_Ver_Int.get(2) ? true:
					    Original_Ver_Int.get(2) <= File_Ver_Int.get(2) ? true:false)
					    :true;
				  }
		   }catch(Exception e){
			   return true; 
		   }
		} catch (FileNotFoundException e ) {
			   e.printStackTrace();
			  // A missing file yields false in both phases, since each branch of the expression
			  // evaluates to false.
			  return !Is_2ndPhase ? false :(Is_2ndPhase ? false :true);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		// Reached after an IOException other than a missing file, and the result is true.
		return true;
	}
	
/**
 * Returns true only when secondV is strictly lower than firstV; for example "2.0.0" against
 * "1.9.9" is true, equal strings are false, and any parse failure is true.
 */
public static boolean CompareVersion(String firstV, String secondV){
		
		try {
			  ArrayList<Integer> File_Ver_Int =new ArrayList<Integer>();
			  ArrayList<Integer> Original_Ver_Int =new ArrayList<Integer>();
			  try{
				  int first_index =firstV.indexOf(".");				  
				  File_Ver_Int.add(0, Integer.valueOf((firstV.substring(0, first_index))));
				  int second_index =firstV.indexOf(".", first_index+1);
				  File_Ver_Int.add(1, Integer.valueOf((firstV.substring(first_index+1, second_index))));
				  File_Ver_Int.add(2, Integer.valueOf((firstV.substring(second_index+1, firstV.length()))));
				  //End of Major, Minor version  
				 
				  first_index =secondV.indexOf(".");
				  Original_Ver_Int.add(0, Integer.valueOf((secondV.substring(0, first_index))));
				  second_index =secondV.indexOf(".", first_index+1);
				  Original_Ver_Int.add(1, Integer.valueOf((secondV.substring(first_index+1, second_index))));
				  Original_Ver_Int.add(2, Integer.valueOf((secondV.substring(second_index+1, secondV.length()))));
					return Original_Ver_Int.get(0) < File_Ver_Int.get(0) ? true :
					       Original_Ver_Int.get(0) > File_Ver_Int.get(0) ? false:
					       Original_Ver_Int.get(1) < File_Ver_Int.get(1) ? true:
					       Original_Ver_Int.get(1) > File_Ver_Int.get(1) ? false:
					       Original_Ver_Int.get(2) < File_Ver_Int.get(2) ? true:
					       Original_Ver_Int.get(2) > File_Ver_Int.get(2) ? false:false;
					       			    
			   }
			  catch(Exception e)
			  { 
				   return true; 
			  }
		}
		catch(Exception e)
		{ 
			   return true; 
		}
	}
	public static boolean DeleteFile(String FileNM) throws IOException{
			// File.delete returns false when nothing was removed, including when the path does not
			// exist.
			File file =new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/" +FileNM );
			return file.delete();
	}

	
	public static boolean FileExist(String FilePath) {
		File sdCard = Environment.getExternalStorageDirectory();
		// The path is relative to the storage root, and the result is true for a directory as well
		// as for a file.
		File file = new File(sdCard.getAbsolutePath() +"/" +FilePath);
		return file.exists();
	}
}
