/*
 * Holds one file-transfer exchange: fixed-width message fields, the local file they name, and the
 * chunk buffer moved between them. Unpack methods slice fields out of incoming buffers at fixed
 * offsets, and pack methods build outgoing buffers from the fields in the same order. An upload
 * follows the transaction code 300002, and a download follows 300003. openFile must run after
 * TrsCod and FilNam are set and before any chunk is written or read. closeFile ends the exchange.
 */
package com.brinofen.protocol.tcp.imp;

import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 此类定义了和数据相关的属性和方法
 */
public class DataModel {
	/**
	 * Field widths are 2, 6, 8, 6, 30, 15, 1024 and 50 bytes, for reset and the setters alike.
	 * Together they fill the 1141-byte response.
	 */
	protected HiByteBuffer SigMod;
	protected HiByteBuffer TrsCod;
	protected HiByteBuffer TrsDat;
	protected HiByteBuffer ErrCod;
	protected HiByteBuffer RsaId;
	protected HiByteBuffer MercId;
	protected HiByteBuffer SigMsg;
	protected HiByteBuffer FilNam;
	protected String       Path;
	protected HiByteBuffer reqbuf;  		//请求报文
	protected byte[] filbuf;
    protected int    FilePackMaxLen;
    protected HiByteBuffer[] cache;
    /**
     * Set only by openFile: fo is opened for upload and fi for download.
     */
    File f;
    FileOutputStream fo;
    FileInputStream  fi;
    public  Object  socket;
    /**
     * 返回请求报文
     * @return
     */
    public HiByteBuffer getReqBuf(){
    	return reqbuf;
    }

    public void setPath(String p) { Path = p.trim(); }
    public String  getPath()      { return Path;    }

    /**
     * Clears every field to empty buffers sized to its width. The chunk buffer gets FilePackMaxLen
     * bytes, so a later setFilePackMaxLen does not resize filbuf.
     */
    public void reset() throws Exception { 
		SigMod = new HiByteBuffer(2);
		TrsCod = new HiByteBuffer(6);
		TrsDat = new HiByteBuffer(8);
		ErrCod = new HiByteBuffer(6);
		RsaId  = new HiByteBuffer(30);
		MercId = new HiByteBuffer(15);
		SigMsg = new HiByteBuffer(1024);
		FilNam = new HiByteBuffer(50);
		Path = "/tmp/";	
		FilePackMaxLen = 8192;
		reqbuf=null;
		filbuf = new byte[FilePackMaxLen];
		f = null;
		fo = null;
		fi = null;
		cache=null;
	}
    public DataModel() throws Exception { reset(); } 
    
    /**
     * Pads s with spaces up to t bytes, returning a new buffer. A value already t bytes or longer
     * comes back unchanged and is not cut.
     */
    public HiByteBuffer fillRightSpace(HiByteBuffer s,int t){
	   int len = s.getBytes().length;
	   if(t-len <= 0)
	      return s;
	   HiByteBuffer b = new HiByteBuffer(s.getBytes());
	   // Counts t down to len. For example, len 3 and t 6 appends three spaces.
	   for(;t-len!=0;t--){
	      b.append((byte)0x20);
	   }
	   return b;
	}

    public void setFilePackMaxLen(int l){ FilePackMaxLen=l;}
    public int  getFilePackMaxLen()     { return FilePackMaxLen;} 

    /**
     * Each setter pads to that field's fixed width, so packing keeps the offsets that the unpack
     * methods expect.
     */
    public void setSigMod(HiByteBuffer value)  {  SigMod = fillRightSpace(value,2);}//修改长度 TODO 可以校验长度
    public void setTrsCod(HiByteBuffer value)  {  TrsCod = fillRightSpace(value,6);}
    public void setTrsDat(HiByteBuffer value)  {  TrsDat = fillRightSpace(value,8);}
    public void setErrCod(HiByteBuffer value)  {  ErrCod = fillRightSpace(value,6);}
    public void setRsaId (HiByteBuffer value)  {  RsaId  = fillRightSpace(value,30);}
    public void setMercId(HiByteBuffer value)  {  MercId = fillRightSpace(value,15);}
    public void setSigMsg(HiByteBuffer value)  {  SigMsg = fillRightSpace(value,1024);}
    public void setFilNam(HiByteBuffer value)  {  FilNam = fillRightSpace(value,50);}
    

    public HiByteBuffer getSigMod(){ return SigMod; }
    public HiByteBuffer getTrsCod(){ return TrsCod; }
    public HiByteBuffer getTrsDat(){ return TrsDat; }
    public HiByteBuffer getErrCod(){ return ErrCod; }
    public HiByteBuffer getRsaId (){ return RsaId;  }
    public HiByteBuffer getMercId(){ return MercId; }
    public HiByteBuffer getSigMsg(){ return SigMsg; }
    public HiByteBuffer getFilNam(){ return FilNam; }
    
  //------------------------------------升传interface------------------------
    
    /**
     * 解包请求
     * 取TrsCode
     * 取TrsDat
     * 取FilNam
     * 取ErrCod
     * 存储请求的报文
     * @param buf
     * @return
     */
    public boolean upUnpackRequestFromClient(HiByteBuffer buf) throws Exception{
    	// Offsets for the 70-byte request: code 0–5, date 6–13, file name 14–63, error code 64–69.
    	// These slices are not padded.
    	TrsCod = new HiByteBuffer(buf.subbyte(0,6));
    	TrsDat = new HiByteBuffer(buf.subbyte(6,8));
    	FilNam = new HiByteBuffer(buf.subbyte(14,50));
    	ErrCod = new HiByteBuffer(buf.subbyte(64,6));
    	// 复制请求报文
    	reqbuf=new HiByteBuffer(buf.getBytes());  
	    return true;
    }
    /**
     * 打包发送给文件编号
     * @param ErrCod
     * @return
     */
    public HiByteBuffer upPackSendFileNoToClient(String ErrCod) throws Exception{
    	// The reply holds only the given error code's bytes.
    	HiByteBuffer b = new HiByteBuffer(10);
    	this.ErrCod=new HiByteBuffer(ErrCod.getBytes());
    	b.append(this.ErrCod.getBytes());
    	return b;
    }
    public boolean upUnpackRecvFileFromClient(HiByteBuffer buf) throws Exception{
    	// Writes the whole incoming buffer to the file. This needs openFile with the upload code
    	// first, since writeFile ignores other codes.
    	filbuf=buf.getBytes();
    	writeFile(filbuf);
        return true;
    }
    public boolean upUnpackRecvOverFromClient(HiByteBuffer buf) throws Exception{
    	buf.subbyte(0,8);
        return true;
    }    
    public HiByteBuffer upPackSendRspToClient() throws Exception {
    	// Layout: TrsCod 0, TrsDat 6, FilNam 14, ErrCod 64, MercId 70, RsaId 85, SigMod 115,
    	// SigMsg 117, ending at 1141.
    	HiByteBuffer b = new HiByteBuffer(1141);
    	b.append(TrsCod.getBytes());
    	b.append(TrsDat.getBytes());
    	b.append(FilNam.getBytes());
    	b.append(ErrCod.getBytes());
    	b.append(MercId.getBytes());
    	b.append(RsaId.getBytes());
    	b.append(SigMod.getBytes());
    	b.append(SigMsg.getBytes());
    	return b;
    }
  
    //------------------------------------下载interface------------------------
    public HiByteBuffer dwPackSendFileToClient(String ErrCod) throws Exception{
    	this.ErrCod=new HiByteBuffer(ErrCod.getBytes());
    	// Reads the next chunk of at most filbuf.length bytes from the stream that openFile opened
    	// for download.
    	int len = fi.read(filbuf);
    	HiByteBuffer b = new HiByteBuffer(len);
    	b.append(filbuf,0,len);
		return b;
	}
    public boolean dwUnpackRecvFileNoFromClient(HiByteBuffer b) throws Exception{
        ErrCod = new HiByteBuffer(b.subbyte(0,6));		
        return true;
	}
    public HiByteBuffer dwPackSendOverToClient() throws Exception{
    	HiByteBuffer b = new HiByteBuffer(8);
    	// The end marker is eight zero bytes.
    	b.append(new byte[8]);
    	return b;
    }
    /**
     * 解包消息体
     * 取TrsCode 
     * 取TrsDat
     * 取FilNam
     * 取ErrCode
     */
    public boolean dwUnpackMsgBody(HiByteBuffer b) throws Exception{
        // Uses the same 70-byte layout as upUnpackRequestFromClient.
        TrsCod = new HiByteBuffer(b.subbyte(0,6));
        TrsDat = new HiByteBuffer(b.subbyte(6,8));
        FilNam = new HiByteBuffer(b.subbyte(14,50));        
        ErrCod = new HiByteBuffer(b.subbyte(64,6));        
        
        return true;
    }
    /**
     * 解析响应报文
     * 取TrsCode
     * 取TrsDat
     * 取FilNam
     * 取ErrCode
     * 取MercId/RsaId/SigMod/SigMsg
     */
    public boolean dwUnpackRecvRspFromClient(HiByteBuffer b) throws Exception{
        // Reads the full 1141-byte layout that upPackSendRspToClient writes.
        TrsCod = new HiByteBuffer(b.subbyte(0,6));
        TrsDat = new HiByteBuffer(b.subbyte(6,8));
        FilNam = new HiByteBuffer(b.subbyte(14,50));        
        ErrCod = new HiByteBuffer(b.subbyte(64,6));        
        MercId = new HiByteBuffer(b.subbyte(70,15));
        RsaId  = new HiByteBuffer(b.subbyte(85,30));
        SigMod = new HiByteBuffer(b.subbyte(115,2));
        SigMsg = new HiByteBuffer(b.subbyte(117,1024));
        
    	return true;
    } 
	public byte[] getFilBuf() throws Exception{
    	return filbuf; 
    }
    public void   openFile() throws Exception{
    	//===================judge filename if empty===================
		if(!FilNam.equals("")){
			// Path is joined to the name by plain concatenation, so it must end with a separator,
			// as the default "/tmp/" does.
			f = new File(Path+FilNam.toString().trim());
			// Rejects a name whose canonical form leaves the Path directory. For example, "../x"
			// resolves outside it and throws.
			if(!f.getCanonicalPath().startsWith(new File(Path).getCanonicalPath()+File.separator))
				throw new Exception("file name error");
			// 300002: upload, 300003: download
			if(TrsCod.toString().trim().equals("300002")){
				if(f.exists()==false){
					f.createNewFile();
				}
				// FileOutputStream without append truncates an existing file, so an upload
				// replaces its content.
				fo = new FileOutputStream(f);
			}
			else if(TrsCod.toString().trim().equals("300003")){
				if(f.exists()==false){
					throw new Exception("file not found");
				}
				fi = new FileInputStream(f);
			}
			else{
				throw new Exception("TrsCod error!");
			}
		}
    }
    public void    closeFile() throws Exception{
		// Any code other than upload closes the input stream. Close failures are swallowed.
		try{
			if(TrsCod.toString().trim().equals("300002")){
				fo.close();
			}
			else{
				fi.close();
			}
		}
		catch(IOException e){}
    } 
    public void    writeFile(byte[] b) throws Exception{
		// Writes are flushed per chunk, and nothing is written for non-upload codes.
		if(TrsCod.toString().trim().equals("300002")){
			fo.write(b);
			fo.flush();
		}
    } 
    public long    getCycleCount() throws Exception{
		long flen=0;
		long n=0;
		flen = f.length();		
		// Rounds up. For example, a 20000-byte file with 8192-byte packs gives 2 with remainder
		// 3616, so 3 cycles.
		n = flen/FilePackMaxLen;
		if(flen%FilePackMaxLen!=0) n++; 			
		return n;
    }
    public int    readFile(String ErrCod) throws Exception{
    	if(TrsCod.toString().trim().equals("300003")){
    		int n=0;
			if(!this.ErrCod.equals("")){
				// The chunk index comes from the stored ErrCod, not from the parameter, and it
				// defaults to 0.
				n = Integer.parseInt(this.ErrCod.substr(1,6));
			}
	    	// cache is null after reset, so it must be filled before a download read.
	    	filbuf=cache[n].getBytes();
			return filbuf.length;
    	}
		throw new Exception("TrsCod is error");
	 
    }

    public String print(){
 	   String b ="------------ModelInfo---------------\n";
 	   b+="TrsCod:"+TrsCod.toString();
 	   b+="\nSigMod:"+SigMod.toString();
 	   b+="\nTrsDat:"+TrsDat.toString();
 	   b+="\nErrCod:"+ErrCod.toString();
 	   b+="\nRsaId :"+RsaId.toString();
 	   b+="\nMercId:"+MercId.toString();
 	   b+="\nSigMsg:"+SigMsg.toString();
 	   b+="\nFilNam:"+FilNam.toString();
 	   b+="\nPath  :"+Path;
 	   // An array's toString shows its identity, not its bytes.
 	   b+="\nfilbuf:"+filbuf.toString();
 	   b+="\nFilePackMaxLen:"+String.valueOf(FilePackMaxLen);
 	   b+="\ncache:"+String.valueOf(cache);
 	   b+="\nReqBuf:"+reqbuf.toString();
 	   b+="\n-------------------------------------------\n";
 	   return b;
    }

    
}
