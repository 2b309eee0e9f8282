/*
 * Classifies files by the extension after the last dot in their name, with one yes/no check per
 * category. Each category has a File overload that passes getName() to a String overload, which
 * does the work; isGifType is the exception and takes only a File. The String checks return false
 * for null, for names with no dot and for extensions outside their fixed list, and they compare
 * case-insensitively by lowercasing or by equalsIgnoreCase. Categories overlap: gif counts as a
 * photo, txt and pdf count as documents, zip and rar count as compressed, and isDocumentType also
 * accepts every ebook extension.
 */
package com.velvatra.common;

import java.io.File;

public class Filetype {
	/** Returns true if file is video type. */
	public static boolean isVideoType(File file) {
		// A null file throws NullPointerException here, before the String overload's null check is
		// reached; the same holds for every File overload except isGifType.
		return isVideoType(file.getName());
	}

	/** Returns true if filename is video type. */
	public static boolean isVideoType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			// lastIndexOf takes the final dot, so "clip.backup.mp4" yields "mp4", and ".mp4" (dot
			// at index 0) also yields "mp4".
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				// Lowercasing lets "Movie.MKV" match "mkv"; a name ending in a dot gives an empty
				// extension, which matches nothing.
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// Matching is on the whole extension, so "a.mp4v" and "a.mp" are rejected.
				if (filetype.equals("mp4") || filetype.equals("3gp") || filetype.equals("3gpp") ||
						filetype.equals("amv") || filetype.equals("avi") || filetype.equals("flv") ||
						filetype.equals("f4v") || filetype.equals("asf") || filetype.equals("divx") ||
						filetype.equals("dv") || filetype.equals("mpg") || filetype.equals("mpeg") ||
						filetype.equals("rm") || filetype.equals("rmvb") || filetype.equals("m4v") ||
						filetype.equals("wmv") || filetype.equals("vob") || filetype.equals("ts")   ||
						filetype.equals("wm") || filetype.equals("mkv"))
				result = true;
			}
		}
		return result;
	}
	public static boolean isMusicType(File file) {
		return isMusicType(file.getName());
	}

	/** Returns true if filename is music type. */
	public static boolean isMusicType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
			String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
			// Same extraction as isVideoType, so "song.mp3.part" yields "part" and is rejected.
			if (filetype.equals("wav") || filetype.equals("wma") ||
					filetype.equals("ra") || filetype.equals("ogg") ||
					filetype.equals("mpc") || filetype.equals("m4a") ||
					filetype.equals("aac") || filetype.equals("mpa") ||
					filetype.equals("mp2") || filetype.equals("mp3") ||
					filetype.equals("mid") || filetype.equals("midi") ||
					filetype.equals("mka") || filetype.equals("m1a") ||
					filetype.equals("m2a") || filetype.equals("amr"))
				result = true;
			}
		}
		return result;
	}
	public static boolean isPhotoType(File file) {
		return isPhotoType(file.getName());
	}
	/** Returns true if filename is photo type. */
	public static boolean isPhotoType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// gif is accepted here as well, so a GIF file is both a photo and, through
				// isGifType, a gif.
				if (filetype.equals("png") || filetype.equals("jpg") ||
					filetype.equals("jpeg") || filetype.equals("bmp") ||
				    filetype.equals("gif"))
					result = true;
			}
		}
		return result;
	}
	public static boolean isGifType(File file) {
		boolean result = false;
		// A null file gives false rather than an exception.
		if (file != null) {
			int lastDotIndex = file.getName().lastIndexOf('.');
			if (lastDotIndex != -1)
			if(file.getName().substring(lastDotIndex + 1).equalsIgnoreCase("gif")){
				result = true;
				}
			}
		return result;
	}
	
	public static boolean isApkType(File file) {
		return isApkType(file.getName());
	}
	/** Returns true if filename is apk type. */
	public static boolean isApkType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("apk")){
				result = true;
				}
			}
		return result;
	}
	
	public static boolean isTxtType(File file) {
		return isTxtType(file.getName());
	}
	/** Returns true if filename is txt type. */
	public static boolean isTxtType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("txt")){
				result = true;
				}
			}
		return result;
	}
	
	public static boolean isDocumentType(File file) {
		return isDocumentType(file.getName());
	}
	/** Returns true if filename is document type. */
	public static boolean isDocumentType(String fileName) {
		// result starts true and each failed check below clears it, the reverse of the other
		// methods.
		boolean result = true;
		// Ebook extensions short-circuit to true, so "book.epub" is a document even though epub is
		// absent from the list below; null falls through because isEbookType returns false for it.
		if(isEbookType(fileName)) return result;
		
		if (fileName == null) result = false;
		 else{
			 int lastDotIndex = fileName.lastIndexOf('.');
			 if (lastDotIndex == -1) result = false;
			 else{
				 String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				 // Accepted extensions are txt, doc, docx, xls, xlsx, pdf, ppt and xml;
				 // "slides.pptx" yields false.
				 if (!(
						 filetype.equals("txt")||
						 filetype.equals("doc")||
						 filetype.equals("xls")||
						 filetype.equals("xlsx")||
						 filetype.equals("pdf")||
						 filetype.equals("docx")||
						 filetype.equals("ppt")||
						 filetype.equals("xml"))
				 ) result = false;
			 }
		 }
		return result;
	}
	public static boolean isZipType(File file) {
		return isZipType(file.getName());
	}
	/** Returns true if filename is zip type. */
	public static boolean isZipType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("zip")){
				result = true;
				}
			}
		return result;
	}

	public static boolean isRarType(File file) {
		return isRarType(file.getName());
	}
	/** Returns true if filename is rar type. */
	public static boolean isRarType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("rar")){
				result = true;
				}
			}
		
		return result;
	}
	
	public static boolean isWordType(File file) {
		return isWordType(file.getName());
	}
	/** Returns true if filename is word type. */
	public static boolean isWordType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// Only doc and docx match; "report.docm" yields false.
				if (  filetype.equals("doc") ||
					filetype.equals("docx"))
					result = true;
			}
		}
		return result;
	}
	public static boolean isExcelType(File file) {
		return isExcelType(file.getName());
	}
	/** Returns true if filename is excel type. */
	public static boolean isExcelType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// Only xls and xlsx match, so "sheet.csv" yields false.
				if (  filetype.equals("xls") ||
					filetype.equals("xlsx"))
					result = true;
			}
		}
		return result;
	}
	
	public static boolean isPdfType(File file) {
		return isPdfType(file.getName());
	}
	/** Returns true if filename is pdf type. */
	public static boolean isPdfType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("pdf")){
				result = true;
				}
			}
		
		return result;
	}
	
	public static boolean isPptType(File file) {
		return isPptType(file.getName());
	}
	/** Returns true if filename is ppt type. */
	public static boolean isPptType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("ppt")){
				result = true;
				}
			}
		
		return result;
	}
	
	public static boolean isXmlType(File file) {
		return isXmlType(file.getName());
	}
	/** Returns true if filename is Xml type. */
	public static boolean isXmlType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("xml")){
				result = true;
				}
			}
		
		return result;
	}
	
	public static boolean isCompressedType(File file) {
		return isCompressedType(file.getName());
	}
	/** Returns true if filename is rar or zip type. */
	public static boolean isCompressedType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// Accepts the union of isZipType and isRarType in a single pass.
				if (  filetype.equals("rar") ||
					filetype.equals("zip"))
					result = true;
			}
		}
		return result;
	}
	
	public static boolean isHtmlType(File file) {
		return isHtmlType(file.getName());
	}
	/** Returns true if filename is html type. */
	public static boolean isHtmlType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1)
			if(fileName.substring(lastDotIndex + 1).equalsIgnoreCase("html")){
				result = true;
				}
			}
		
		return result;
	}
	
	public static boolean isEbookType(File file) {
		return isEbookType(file.getName());
	}
	/** Returns true if filename is ebook type. */
	public static boolean isEbookType(String fileName) {
		boolean result = false;
		if (fileName != null) {
			int lastDotIndex = fileName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String filetype = fileName.substring(lastDotIndex + 1).toLowerCase();
				// Every extension listed here also makes isDocumentType return true, so changing
				// this list changes that method too.
				if (  filetype.equals("chm") ||
					filetype.equals("pdg") ||
					filetype.equals("wdl") ||
					filetype.equals("ceb") ||
					filetype.equals("xeb") ||
					filetype.equals("caj") ||
					filetype.equals("nh") ||
					filetype.equals("kdh") ||
					filetype.equals("epub") ||
					filetype.equals("wps") ||
					filetype.equals("nlc"))
 result = true;
			}
		}
		return result;
	}
}
