/*
 * Encrypts a POI Workbook with agile-mode encryption inside a new POIFS container and writes that
 * container to the given stream.
 */
package com.calnelin.ibsheet7.ibsheet.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <pre>
 *   
 * XLSX 암호 보호
 * </pre>
 */
public class ProtectXLSX {
        
       public static void encryptXLSX(String password, String passwordHint, Workbook workbook, OutputStream stream) throws IOException, InvalidFormatException, GeneralSecurityException {
       EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
       POIFSFileSystem fs = new POIFSFileSystem();
       Encryptor enc = info.getEncryptor();
       // The password must be confirmed before getDataStream, because the encryptor uses it to
       // encrypt the data stream.
       enc.confirmPassword(password);
        
       OutputStream os = enc.getDataStream(fs);
       workbook.write(os);
       // The data stream is closed before writeFilesystem, so the encrypted package is complete in
       // fs when the container is written.
       os.close();
       // The caller's stream is written but not closed here; only the container is closed.
       fs.writeFilesystem(stream);
       fs.close();
     }
	
	}
