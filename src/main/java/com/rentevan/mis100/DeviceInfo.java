/*
 * Holds the scanner's serial number, make, model and image size; MIS100.Init writes the
 * package-private fields directly.
 */
package com.rentevan.mis100;

public class DeviceInfo
{
	String _SerialNo = "";
	String _Make = "";
	String _Model = "";
	int _Width = 0;
	int _Height = 0;
	
	public String SerialNo()
	{
		return _SerialNo;
	}
	
	public String Make()
	{
		return _Make;
	}
	
	public String Model()
	{
		return _Model;
	}
	
	public int Width()
	{
		return _Width;
	}

	public int Height()
	{
		return _Height;
	}
}
