/*
 * Holds one capture's results: MIS100.AutoCapture writes the package-private fields and callers
 * read them through getters. An image field is left unchanged when its conversion fails.
 */
package com.rentevan.mis100;

public class IrisData
{
	byte[] _IRISImage = null;
	int _Quality = 0;
	byte[] _RawData = null;
	byte[] _ISOTemplate = null;
	byte[] _K7Image = null;
	int _K7ImageWidth = 0;
	int _K7ImageHeight = 0;

	public int Quality()
	{
		return _Quality;
	}
	
	public byte[] IRISImage()
	{
		return _IRISImage;
	}
	
	public byte[] RawData()
	{
		return _RawData;
	}
	
	public byte[] ISOTemplate()
	{
		return _ISOTemplate;
	}
	
	public byte[] K7Image()
	{
		return _K7Image;
	}

	public int K7ImageWidth()
	{
		return _K7ImageWidth;
	}

	public int K7ImageHeight()
	{
		return _K7ImageHeight;
	}
}
