/*
 * Exchanges length-prefixed binary packets with a server over a socket. Each request starts with a
 * command code, and a reply counts as success only when its code is the request code plus one and
 * its status byte is 1. All connection, packet and reply state is static and shared by every
 * instance. connect must succeed first because it creates the packet writer; putLong entries then
 * go out with sendRequest, putFlag and putArg entries go out with sendArgs, and the read methods
 * parse the latest reply.
 */
package app.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class SocketClient {
  private static StreamConnection connection = null;
  private static DataInputStream  inputStream  = null;
  private static DataOutputStream  outputStream = null;
  private static ByteWriter      packet;
  private static ByteReader      response;
  private static byte[]            buffer;
  /**
   * Counts putLong entries since the last successful sendRequest.
   */
  private static byte            commandSeq;
  /**
   * Counts putFlag pairs waiting for sendArgs.
   */
  private static byte            pendingCount;
  private static byte            argCount;
  /**
   * Arg count of the last successful sendArgs; it sets the reply row size.
   */
  private static byte            lastArgCount;
  private static byte[]          argBuffer       = new byte[10];
  private static int             responseCode;
  private static int             responseStatus;
  public SocketClient() {
  }
  /**
   * The handshake is name padded to 12, id as a short and tag padded to 4; only reply 257 with
   * status 1 succeeds. Any exception closes the streams and returns false.
   */
  public boolean connect(String name, int id, String tag, String host, int port)
    {
      boolean connected = false;
      try  {
          connection = (StreamConnection) Connector.open(
            "socket://" + host + ":" + port,
            Connector.READ_WRITE, true);
          inputStream  = new DataInputStream(connection.openInputStream());
          outputStream = new DataOutputStream(connection.openOutputStream());
          packet = new ByteWriter();
          packet.resetAndWriteInt16(0x100);
          packet.writePaddedString(name, 12);
          packet.writeShort((short) id);
          packet.writePaddedString(tag, 4);
          flushRequest();
          if (readResponse() && responseCode == 257 && responseStatus == 1) {
            commandSeq = 0;
            argCount = 0;
            pendingCount = 0;
            lastArgCount = 0;
            connected = true;
          }
        } catch (SecurityException e) {
          closeStreams();
        } catch (Exception e) {
          closeStreams();
        }
      return connected;
    }

  public boolean close()
    {
      return closeStreams();
    }

  /**
   * The packet holds only putLong entries here because flushRequest cleared it; they are set aside
   * so the header, name padded to 30, the two bytes and the entry count go first.
   */
  public boolean sendRequest(String name, int first, int second)
    {
      boolean ok = false;
      buffer = packet.toByteArray();
      packet.resetAndWriteInt16(0x102);
      packet.writePaddedString(name, 30);
      packet.writeByte((byte) first);
      packet.writeByte((byte) second);
      packet.writeByte(commandSeq);
      packet.writeBytes(buffer);
      buffer = null;
      flushRequest();
      if (readResponse() && responseCode == 0x103 && responseStatus == 1) {
        commandSeq = 0;
        ok = true;
      }
      return ok;
    }

  public SocketClient putLong(int key, long value)
    {
      if (key < 10) {
        packet.writeByte((byte) key);
        packet.writeLong(value);
        commandSeq++;
      }
      return this;
    }

  /**
   * Rebuilds the packet the same way: flag count and pairs, then arg count and ids, then the four
   * bytes.
   */
  public boolean sendArgs(int first, int second, int third, int fourth)
    {
      boolean ok = false;
      buffer = packet.toByteArray();
      packet.resetAndWriteInt16(0x110);
      packet.writeByte(pendingCount);
      packet.writeBytes(buffer);
      buffer = null;
      packet.writeByte(argCount);
      packet.writeBytesRange(argBuffer, 0, argCount);
      packet.writeByte((byte) first);
      packet.writeByte((byte) second);
      packet.writeByte((byte) third);
      packet.writeByte((byte) fourth);
      flushRequest();
      if (readResponse() && responseCode == 0x111 && responseStatus == 1) {
        lastArgCount = argCount;
        argCount = 0;
        pendingCount = 0;
        ok = true;
      }
      return ok;
    }

  public boolean sendName(byte type, String name)
    {
      boolean ok = false;
      packet.resetAndWriteInt16(0x150);
      packet.writeByte(type);
      packet.writePaddedString(name, 12);
      flushRequest();
      if (readResponse() && responseCode == 0x151 && responseStatus == 1) {
        ok = true;
      }
      return ok;
    }

  public static byte readByte()
    {
      return response.byteAt(3);
    }

  /**
   * Keys of 10 or more and flags other than 0 or 1 are dropped silently.
   */
  public SocketClient putFlag(int key, int flag)
    {
      if (key < 10 && (flag == 0 || flag == 1)) {
        packet.writeByte((byte) key);
        packet.writeByte((byte) flag);
        pendingCount++;
      }
      return this;
    }

  /**
   * argBuffer holds 10 ids, so at most 10 fit per sendArgs.
   */
  public SocketClient putArg(int arg)
    {
      if (arg < 10) {
        argBuffer[argCount] = (byte) arg;
        argCount++;
      }
      return this;
    }

  public static int readRank()
    {
      return response.intAt(3);
    }

  public static int readTotal()
    {
      return response.byteAt(8);
    }

  /**
   * Reply rows start at offset 9 and are 35 + 8 * lastArgCount bytes long: a 30-byte name, then
   * one 8-byte value per arg from byte 35.
   */
  public static String readName(int index)
    {
      return response.readString(9 + index * (31 + 4 + lastArgCount * 8), 30);
    }

  public static long readValue(int index, int slot)
    {
      // E.g. with 2 args, rows are 51 bytes, so row 1, slot 1 is at 9 + 51 + 35 + 8 = 103.
      return response.longAt(9 + index * (31 + 4 + lastArgCount * 8) + 31 + 4 + slot * 8);
    }

  /**
   * If a close throws, false is returned and the later resources stay open.
   */
  private static boolean closeStreams() {
      try {
          if (inputStream != null) {
              inputStream.close();
              inputStream = null;
          }
          if (outputStream != null) {
              outputStream.close();
              outputStream = null;
          }
          if (connection != null) {
              connection.close();
              connection = null;
          }
          if (packet != null) {
        	  packet = null;
          }
          System.gc();
          return true;
      } catch (Exception e) {
          return false;
      }
  }
  // Sends the pending packet prefixed with its total length as a little-endian 16-bit value.
  private static void flushRequest() {
      try {
      	buffer = packet.toByteArray();
          // Clearing lets the put methods after a send start the next request from an empty
          // packet.
          packet.clear();
          // The prefix counts its own 2 bytes: a 20-byte body goes out as 22, 0 followed by the
          // body. Errors are swallowed.
          int len = buffer.length + 2;
          byte[] tmp = new byte[len];
          tmp[0] = (byte) (len >>> 0 & 255);
          tmp[1] = (byte) (len >>> 8 & 255);
          System.arraycopy(buffer,0,tmp,2,buffer.length);
          outputStream.write(tmp, 0, len);
          outputStream.flush();
              buffer = null;
      } catch (Exception e) {
      }
  }
  /**
   * Reads a 2-byte little-endian length that includes itself, then the body; the code is bytes 0
   * to 1 and the status is byte 2. With no input stream it waits in 200 ms steps, and any error
   * gives false.
   */
  private static boolean readResponse() {
	  boolean result = false;

      try {
          while (true) {
              if (inputStream != null) {
                  byte[] data;
                  byte[] lenBuf = new byte[1024];
                  inputStream.readFully(lenBuf, 0, 2);
                  int len = (lenBuf[0] & 255) << 0 | (lenBuf[1] & 255) << 8;
                  data = new byte[len - 2];
                  for (int j = 0; j < data.length; j++) {
                      data[j] = 0;
                  }
                  inputStream.readFully(data, 0, len - 2);
                  response = new ByteReader(data);
                  responseCode   = response.shortAt(0);
          	    responseStatus = response.byteAt(2);

                  return true;
              }
              Thread.sleep(200);
          }
      } catch (Exception e) {
      }
	return result;
  }
}
