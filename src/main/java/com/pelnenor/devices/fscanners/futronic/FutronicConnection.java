/*
 * Receives one raw image per call from a Futronic scanner over a Bluetooth RFCOMM socket; the
 * scanner pushes a 13-byte command header followed by image bytes. The constructor connects the
 * socket. Each capture() then starts a CaptureThread, blocks on a ConditionVariable until that
 * thread opens it, and returns the image array or rethrows the error the thread recorded. The
 * thread assembles and validates the header, replies with a 13-byte frame carrying 64 on its
 * success paths or 65 before each error it throws, then copies payload bytes into mImage until the
 * announced size is read. close() cancels any thread and then closes the socket.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Instances can only be created inside this package, because the constructor is package-private.
 */
public class FutronicConnection {

	private static final String TAG = "FutronicBluetooth";
	/**
	 * Besides logging, DEBUG also guards socket creation in open() and the rethrow of its errors,
	 * so changing it changes behavior, not just output.
	 */
	private static final boolean DEBUG = true;
	
	private BluetoothSocket mSocket;
	
	private NDMFutronicBluetoothDevice mDevice;
	/**
	 * Set by run() on any failure and read by capture() after mSig opens; null means the last
	 * capture finished normally.
	 */
	private Exception mException;
	/**
	 * Created only after open() returns, so a constructor that throws never builds it; run() opens
	 * it once per capture.
	 */
	private ConditionVariable mSig;
	
	private CaptureThread mCaptureThread;
	
	private static int COMMAND_LENGTH = 13;
	/**
	 * Capacity of mImage and the largest remaining payload a header may announce; a larger one is
	 * refused with DATA_SIZE_TOO_LARGE.
	 */
	private static int DATA_SIZE = 153602;
	public static final int DATA_TYPE_RAWIMAGE = 0;
	/**
	 * Each connection writes into its own array. capture() returns the array itself, so the next
	 * capture on this connection overwrites what an earlier caller holds.
	 */
	public byte []mImage = new byte[DATA_SIZE];
	
	/**
	 * Static, so one flag is shared by every connection; each run() resets it to false, and the
	 * read loop also stops once it is true.
	 */
	public static boolean mRecvTimeOut = false;
	private static Object lockObject = new Object();
	
	/**
	 * Throws whatever open() throws, so a constructed instance has passed through open() without
	 * error.
	 */
	FutronicConnection(NDMFutronicBluetoothDevice device) throws Exception {
		open(device);
		mSig = new ConditionVariable();
	}
	
	/**
	 * Closes any earlier socket first, then connects a new one; connect() blocks the calling
	 * thread until the link is up or fails.
	 */
	private void open(NDMFutronicBluetoothDevice device) throws Exception {
		mDevice = device;
		close();
		try {
			if (DEBUG)
			{
				// Reaches RFCOMM channel 1 directly through the BluetoothDevice method
				// createRfcommSocket(int), looked up by reflection, rather than through a service
				// lookup.
				Method method = mDevice.getBluetoothDevice().getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });
				
				mSocket = (BluetoothSocket)method.invoke (mDevice.getBluetoothDevice(), Integer.valueOf(1));
				mSocket.connect();
			}
		} catch (Exception ex) {
			if (DEBUG) {
				Log.e(TAG, ex.getMessage(), ex);
				// Drops a half-made socket, so isOpened() reports false after a failed open.
				close();
				throw ex;
			}
		}
	}
	
	public boolean isOpened() {
		return mSocket!=null && mSocket.isConnected();
	}
	
	public byte[] capture() throws Exception {
		// A thread that still holds the socket is cancelled, which closes mSocket itself since
		// both refer to the same socket; a finished thread has already dropped its reference, so
		// cancelling it does nothing.
		if (mCaptureThread!=null) {
			mCaptureThread.cancel();
			mCaptureThread = null;
		}
		// The thread reads from mSocket, so open() must have succeeded first. The signal and the
		// error of an earlier capture are cleared before it starts.
		mSig.close();
		mException = null;
		mCaptureThread = new CaptureThread (mSocket);
		mCaptureThread.start();
		if (DEBUG) Log.i(TAG, "block");
		// No timeout here: block() returns only when run() reaches its finally block, whether the
		// capture succeeded, failed or was cancelled.
		mSig.block();
		if (DEBUG) Log.i(TAG, " continuing lockObject");
		
		if (mException==null) { 
			// Only the first mBytesTotalRead bytes were written by this capture; the rest of the
			// array keeps older content.
			return mImage;
		} else {
			throw mException;
		}
	}
	
	
	/**
	 * Thread first, then socket; a second call finds both fields null and does nothing.
	 */
	public void close(){
		if (mCaptureThread!=null) {
			mCaptureThread.cancel();
			mCaptureThread = null;
		}
		if (mSocket!=null){
			try {
				if (DEBUG) Log.i(TAG, "closing socket");
				mSocket.close();
			} catch (IOException ex){
				Log.e(TAG, "Failed to close socket", ex);
			}
			mSocket = null;
		}
	}
			
	/**
	 * Each capture gets a new thread, so the header and byte counters always start from zero and
	 * DATA_SIZE.
	 */
	private class CaptureThread extends Thread 
	{				
		public static final int TIMEOUT = 3000;
        private BluetoothSocket socket;                
        private final InputStream inStream;        
        private final OutputStream outStream;
        private int mCommandLength = 0;        
        /**
         * Starts at DATA_SIZE only to keep the loop running until a data-length header replaces it
         * with the announced size.
         */
        private int mBytesToRead = DATA_SIZE;
        public int mBytesTotalRead = 0;

        /**
         * If getting the streams fails, both stay null and run() ends with the resulting exception
         * stored in mException.
         */
        private CaptureThread(BluetoothSocket socket) {
                if (DEBUG) Log.i(TAG, "create ConnectedThread");
                this.socket = socket;
                InputStream tmpIn = null;
                OutputStream tmpOut = null;
                // Get the BluetoothSocket input and output streams
                try {
                        tmpIn = new DataInputStream(socket.getInputStream());
                        tmpOut = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                        Log.e(TAG, "temp sockets not created", e);
                }

                inStream = tmpIn;
                outStream = tmpOut;
        }
              
                
        /**
         * Checks byte 0 is 64, byte 12 is 13 and byte 11 equals the low 8 bits of the sum of bytes
         * 0..10; summing signed bytes gives the same low 8 bits as unsigned ones, e.g. 64 + 0x44 =
         * 132, stored as (byte) 0x84.
         */
        private int getCommandData(byte Command[]) throws FutronicException {
	        int CommandSize = 0;
	        if ( Command.length != COMMAND_LENGTH || Command[0] != 64 || Command[12] != 13 )
	        {
	        	throw new FutronicException(FutronicException.INVALID_COMMAND_DATA);
	        }
	       
	        int i;
	        int checkSum = 0;
	        
	        for ( i = 0; i < 11; i++ )
	        {
	        	checkSum += Command[i];
	        }
	                
	        if ( Command[11] != (byte)checkSum )
	        {
	        	throw new FutronicException(FutronicException.CHECKSUM_ERROR);
	        }

	        // Bytes 6..9 hold the data size, most significant byte first
	        CommandSize = 0;
	        // The loop ORs in byte 9 first and shifts after bytes 9, 8 and 7, so byte 9 ends up
	        // high and byte 6 low; bytes 6..9 = 0x00, 0x01, 0x00, 0x00 give 256, returned as 258.
	        for ( i = 9; i > 5; i-- )
	        {
	        	short b = Command[i] < 0 ? (short)(256 + Command[i]) : (short)Command[i];
	        	CommandSize = CommandSize | b;
	        	
	        	if ( i > 6 ) CommandSize = CommandSize * 256;
	        }

	        CommandSize+=2;
	        return CommandSize;
        }
        
        /**
         * Builds a frame with the same marker, terminator and checksum layout getCommandData()
         * checks, with dataLen0 at byte 1 and errorCode at byte 10; every caller passes 0 and
         * either 64 or 65.
         */
        private void responseToFS28( byte dataLen0, byte errorCode )
        {
                byte[] response = new byte[]{ 64, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                		(byte)0, 
                        (byte)0,
                        (byte)13 };
                
                byte checkSum = 0;

                response[1] = dataLen0;
                response[10] = errorCode;

                for ( int i = 0; i < 11; i++ )
                {
                        checkSum += response[i];
                }

                response[11] = checkSum;
                write(response, outStream);
        }
		
        /**
         * Write errors are logged and swallowed, so a failed reply never ends a capture by itself.
         */
        public void write(byte[] buffer, OutputStream outStr) {
                try {
                        outStr.write(buffer);
                        outStr.flush();
                } catch (IOException e) {
                        Log.e(TAG, "Exception during write", e);
                }
        }
		
        @Override
        public void run() {
                if (DEBUG) Log.i(TAG, " run");
				
                // Keep listening to the InputStream while connected
                byte[] mCommand = new byte[COMMAND_LENGTH];
                // Caps each payload read at 2048 bytes.
                byte[] buffer = new byte[0x800];
                int bytesRead = 0;
                
				try{
					
					 // Resets the shared flag for this capture, which also affects threads of
					 // other connections.
					 mRecvTimeOut = false;

                while (mBytesToRead > 0 && !mRecvTimeOut)
                {
                        try {
                                if (DEBUG) Log.i(TAG, "mDevice.isCancelCapturing(): " + mDevice.isCancelCapturing());
                                // Polled only between reads, so a cancel raised while read()
                                // blocks takes effect after the next bytes arrive or the socket is
                                // closed.
                                if (mDevice.isCancelCapturing()){
                                	if (DEBUG) Log.i(TAG, "checking: sending exit responce to scanner. cancel: " + mDevice.isCancelCapturing());
                                	responseToFS28( (byte)0, (byte)65);
                                	throw new FutronicException (FutronicException.CANCELLED_BY_USER);
                                }
                                if (mCommandLength < COMMAND_LENGTH)
                                {
                                        // Asks only for the bytes still missing from the header,
                                        // so no payload byte is taken while the header is
                                        // incomplete.
                                        bytesRead = inStream.read(buffer, 0, COMMAND_LENGTH - mCommandLength); // Get number of bytes and message in "buffer"
                                }
                                else
                                {
                                        // Never asks for more than the payload still due, so bytes
                                        // after the image are left in the stream.
                                        bytesRead = inStream.read(buffer, 0, Math.min(buffer.length, mBytesToRead)); // Get number of bytes and message in "buffer"
                                }
                        } catch (IOException e) {
                        		Log.e(TAG, "disconnected");
                        		// A read failing because cancel() or close() closed the socket
                        		// also ends up here as CONNECTION_LOST.
                        		throw new FutronicException (FutronicException.CONNECTION_LOST);
                        }
                        if (DEBUG) Log.i(TAG, "bytesRead: " + bytesRead);
                        if (bytesRead > 0)
                        {
                                if (mCommandLength < COMMAND_LENGTH)
                                {
                                        if (bytesRead > COMMAND_LENGTH - mCommandLength)
                                        {
                                                System.arraycopy(buffer, 0, mCommand, mCommandLength, COMMAND_LENGTH - mCommandLength);
                                                System.arraycopy(buffer, COMMAND_LENGTH - mCommandLength, mImage, mBytesTotalRead, bytesRead - (COMMAND_LENGTH - mCommandLength));
                                                mBytesTotalRead += bytesRead - (COMMAND_LENGTH - mCommandLength);
                                                mCommandLength = COMMAND_LENGTH;                                                
                                        }
                                        else
                                        {
                                                System.arraycopy(buffer, 0, mCommand, mCommandLength, bytesRead);
                                                mCommandLength += bytesRead;
                                        }
                                        if (mCommandLength == COMMAND_LENGTH)
                                        {
                                        	int commandDataSize;
                                        	try {                                        		
                                                commandDataSize =  getCommandData(mCommand);
                                        	} catch (FutronicException ex) {
                                        		// A malformed header or bad checksum is refused with
                                        		// 65 before the error is rethrown to the catch
                                        		// below.
                                        		responseToFS28( (byte)0, (byte)65);
                                        		throw ex;
                                        	}
                                                
                                                // The only accepted command: the remaining count
                                                // becomes the announced size minus bytes already
                                                // copied, e.g. 258 with nothing copied yet, then 64
                                                // is sent.
                                                if ( mCommand[1] == 0x44 ) //data length
                                                {
                                                        mBytesToRead = commandDataSize;
                                                        mBytesToRead -= mBytesTotalRead;
                                                        responseToFS28( (byte)0, (byte)64);
                                                }
                                                else if ( mCommand[1] == 0x36 )	// convert wsq command is not supported
                                                {
                                                	responseToFS28( (byte)0, (byte)65);
                                                	throw new FutronicException (FutronicException.CONVERT_WSQ_COMMAND_NOT_SUPPORTED);
                                                }
                                                else if ( mCommand[1] == 0x0f ) // download wsq command is not supported
                                                {
                                                	responseToFS28( (byte)0, (byte)65);
                                                	throw new FutronicException (FutronicException.DOWNLOAD_WSQ_COMMAND_NOT_SUPPORTED);
                                                }
                                                else if ( mCommand[1] == 0x4d ) // download sample command
                                                {
                                                	// Byte 10 selects which sample format was requested;
                                                	// each is refused with its own error code.
                                                	if ( mCommand[10] == 0x00 )
                                                	{
                                                		responseToFS28( (byte)0, (byte)65);
                                                		throw new FutronicException (FutronicException.DOWNLOAD_FUTRONIC_SAMPLE_COMMAND_NOT_SUPPORTED);
                                                	}
                                                	else if ( mCommand[10] == 0x28 )
                                                	{
                                                		responseToFS28( (byte)0, (byte)65);
                                                		throw new FutronicException (FutronicException.DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED);
                                                	}
                                                	else if ( mCommand[10] == 0x38 )
                                                	{
                                                		responseToFS28( (byte)0, (byte)65);
                                                		throw new FutronicException (FutronicException.DOWNLOAD_ISO_SAMPLE_COMMAND_NOT_SUPPORTED);
                                                	}
                                                	else
                                                	{
                                                		responseToFS28( (byte)0, (byte)65);
                                                		throw new FutronicException (FutronicException.DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED);
                                                	}
                                                }
                                                else // unknown command
                                                {
                                                	responseToFS28( (byte)0, (byte)65);
                                                	throw new FutronicException (FutronicException.UNKNOWN_COMMAND);
                                                }
                                                
                                                // Runs after the 64 reply for a data-length header
                                                // has gone out, so an oversized request gets 64
                                                // followed by 65.
                                                if ( mBytesToRead > DATA_SIZE )
                                                {
                                                	responseToFS28( (byte)0, (byte)65);
                                                	throw new FutronicException (FutronicException.DATA_SIZE_TOO_LARGE);
                                                }
                                        }
                                }                               
                                else
                                {
                                        // Writes stay inside mImage because the size check keeps
                                        // the remaining count at or below DATA_SIZE and no read
                                        // exceeds that count.
                                        System.arraycopy(buffer, 0, mImage, mBytesTotalRead, bytesRead);
                                        mBytesToRead -= bytesRead;
                                        mBytesTotalRead += bytesRead;
                                }
                        }

                } //end while
                
                // Cancellation outranks success here; otherwise the final 64 reply is sent only if
                // the socket is still connected.
                if (mDevice.isCancelCapturing()) throw new FutronicException (FutronicException.CANCELLED_BY_USER);
                if (null!=socket && socket.isConnected()){
					responseToFS28( (byte)0, (byte)64);
                } else {
                	throw new FutronicException (FutronicException.CONNECTION_LOST);
                }
				} catch (Exception ex){
					// Every failure, including FutronicException, is stored for capture() to
					// rethrow on its own thread.
					Log.e (TAG, ex.getMessage(), ex);
					mException = ex;
				} finally{
					if (DEBUG) Log.i (TAG, "open");
					// An ended thread no longer owns the socket, so cancelling it later leaves the
					// connection open for the next capture.
					socket = null;
					// In finally, so capture() is released on every exit path of run().
					mSig.open();
				}
            }

        /* Closes the socket used by this thread */
        public void cancel() {
                // Closing the socket makes a read blocked in run() throw; the socket is the
                // connection's own, so the connection closes too.
                if (socket != null)
                {
                        try {
                                if (DEBUG) Log.i(TAG, "closing socket");
                                socket.close();
                        } catch (IOException ex){
                        		Log.e(TAG, "Failed to close socket", ex);
                        }
                        socket = null;
                }
        }
		
   }
}
