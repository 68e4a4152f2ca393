/*
 * Builds a byte message that writes data items to one page and subpage pair, and can ask the
 * device to refresh its cached copy of that page. Callers set the page numbers, either in the
 * constructor or with setPageNumber. They add items with the addDataBlock overloads and may attach
 * a specific parameter block. getDataBlock then packs a header, the optional specific parameter, a
 * length field and the items into one array, in that order. clearPageData empties the items and
 * unsets the page so the object can be reused.
 */
package jalterix.message;

import jalterix.Device;

import java.util.ArrayList;
import java.util.Vector;

import tool.Tool;

public class SetPageData
{
   /**
    * One entry per added item; each entry is a Vector of byte arrays, stored in the order they are
    * written out.
    */
   ArrayList        DataBlock;
   /**
    * Holds the last message built by getDataBlock; it is replaced on each call.
    */
   public byte[]     rc;
   /**
    * -1 means unset: getDataBlock returns null while Page or SubPage is -1. Because of the byte
    * cast, a page of 255 also reads as -1.
    */
   byte             Page = -1;
   byte             SubPage = -1;
   byte[]           specificParameter;

   public SetPageData( int page, int subPage )
   {
	   DataBlock = new ArrayList();
       Page      = (byte)page;
       SubPage   = (byte)subPage;
   }

   /**
    * Leaves Page and SubPage at -1, so setPageNumber must be called before getDataBlock returns a
    * message.
    */
   public SetPageData()
   {
	   DataBlock = new ArrayList();    	   
   }

   public void clearPageData()
   {
       DataBlock.clear();
       Page    = -1;
       SubPage = -1;
   }

   public void setPageNumber(int page, int subPage )
   {
       Page    = (byte)page;
       SubPage = (byte)subPage;
   }

   /**
    * Item layout is a 4-byte index, a 4-byte mask, then a copy of the value bytes with no length
    * field.
    */
   public void addDataBlock(long dataIndex,long dataMask, byte[] dataValue)
   {
       Vector v = new Vector();
       byte[] tmp = new byte[4];
       Tool.setValue(tmp, dataIndex ,0,4);   v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp, dataMask  ,0,4);   v.add(tmp);
       tmp = new byte[dataValue.length];
       Tool.setValue(tmp,dataValue,0,dataValue.length);  v.add(tmp);
       DataBlock.add(v);
   }
   /**
    * Item layout is index, mask and value, each in a 4-byte field, so 12 bytes per item.
    */
   public void addDataBlock(long dataIndex,long dataMask, long dataValue)
   {
       Vector v = new Vector();
       byte[] tmp = new byte[4];
       Tool.setValue(tmp,dataIndex ,0,4);   v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataMask  ,0,4);   v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataValue  ,0,4); v.add(tmp);
       DataBlock.add(v);
   }
   /**
    * The length field holds the string's character count, while the appended bytes come from
    * getBytes with the platform default charset.
    */
   public void addDataBlock(long dataIndex,long dataMask, String dataValue)
   {
       Vector v = new Vector();
       byte[] tmp = new byte[4];
       Tool.setValue(tmp,dataIndex ,0,4);   v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataMask  ,0,4);   v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataValue.length()  ,0,4); v.add(tmp);
       v.add(dataValue.getBytes());
       DataBlock.add(v);
   }
   /**
    * Item layout is index, mask, length and value, each in a 4-byte field, so 16 bytes per item.
    */
   public void addDataBlock(long dataIndex,long dataMask,long dataLength,long dataValue)
   {
       Vector v = new Vector();
       byte[] tmp = new byte[4];
       Tool.setValue(tmp,dataIndex ,0,4); v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataMask  ,0,4); v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataLength  ,0,4); v.add(tmp);
       tmp = new byte[4];
       Tool.setValue(tmp,dataValue  ,0,4); v.add(tmp);
       DataBlock.add(v);
   }

   public void setSpecificParameter(byte[] spBlock)
   {
       specificParameter = spBlock;
   }

   public int getSpecificBlockLength()
   {
	   if( specificParameter == null )
		   return 0;
	   else
		   return specificParameter.length;
   }

   public byte[] getDataBlock()
   {
       // Page and SubPage are unset or were cleared, so there is nothing to address.
       if ((Page == -1) || (SubPage == -1))
           return null;

       // Scratch capacity is the total length of all packed item fields.
       int total = 0;
       for(int i=0;i<DataBlock.size() ; i++ )
       {
           Vector v = (Vector)DataBlock.get(i);
           for(int j = 0 ; j < v.size() ; j++ )
              total += ((byte[])v.elementAt(j)).length;
       }
       byte[] data = new byte[total];
       int dataLength = 0;
       for(int i=0;i<DataBlock.size() ; i++ )
       {
           Vector v = (Vector)DataBlock.get(i);
           for(int j = 0 ; j < v.size() ; j++ )
           {
              byte[] tmp = (byte[])v.elementAt(j);
              Tool.setValue(data,tmp,dataLength,tmp.length);
              dataLength += tmp.length;
           }
       }
       
       // Layout: bytes 0-1 are 0x00 0x01 and bytes 2-3 take the value 2. Bytes 6-7 hold the page
       // and subpage, followed by the specific parameter from byte 8 and a 2-byte item length. The
       // items start 12 bytes past the specific parameter. For example, two 12-byte items with no
       // specific parameter give dataLength 24, a 36-byte message, and items at bytes 12 to 35.
       rc = new byte[dataLength + 12 + getSpecificBlockLength() ];
       rc[0] = 0x0;
       rc[1] = 0x1;
       Tool.setValue(rc,2,2,2);
       rc[6] = Page;       //Page
       rc[7] = SubPage;    //SubPage

       //set Specific Parameter
       if (getSpecificBlockLength() > 0)
           Tool.setValue(rc, specificParameter, 8, getSpecificBlockLength());

       Tool.setValue(rc,dataLength,8+getSpecificBlockLength(),2);
       
       Tool.setValue(rc,data,12+getSpecificBlockLength(),dataLength);
       
       return rc;

   }

   /***
    * Refreshes the cached data of the page matching Page/SubPage.
    */
   public void updatePageData(Device device)
   {
       try
       {
           // Pairs not listed here do nothing; any exception from the device is printed and not
           // passed to the caller.
           if( Page==0 && SubPage==0 )			device.getPage00().refreshData();
           else if( Page==1 && SubPage==8 )		device.getPage18().refreshData();
           else if( Page==2 && SubPage==1 )		device.getPage21().refreshData();
           else if( Page==2 && SubPage==4 )		device.getPage24().refreshData();
           else if( Page==3 && SubPage==1 )		device.getPage31().refreshData();
           else if( Page==4 && SubPage==1 )		device.getPage41().refreshData();
           else if( Page==5 && SubPage==1 )		device.getPage51().refreshData();
           else if( Page==5 && SubPage==2 )		device.getPage52().refreshData();
           else if( Page==6 && SubPage==1 )		device.getPage61().refreshData();
           else if( Page==6 && SubPage==2 )		device.getPage62().refreshData();
           else if( Page==6 && SubPage==9 )		device.getPage69().refreshData();
       }
       catch(Exception ex)
       {
           ex.printStackTrace();
       }
   }

}
