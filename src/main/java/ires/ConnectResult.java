/*
 * Holds the outcome of one request: the response code, the content length, the received bytes, an
 * error tag and message, and a finish flag. appendBytes grows the byte buffer by copying.
 */
package ires;

//==============================================================================
public class ConnectResult {
	//--------------------------------------------------------------------------
	/** @return              Responce Code */	
	public int m_code;
	/** @return              Content Length */
	public int m_content_length;
	/** Received data, or null */
    public byte[] m_data;
	/** @return              Error Tag */	
	public String m_tag;
	/** @return              Error Message */
	public String m_msg;
	/** レスポンス受付完了か？ */
	public boolean m_finish;
    
    public ConnectResult()
	{
		m_code = 0;
		m_content_length = 0;
		m_data = null;
		// Tag and message start as empty strings, not null.
		m_tag = "";
		m_msg = "";
		m_finish = false;
	}

    /**
     * Each call allocates a new array of old plus new length and copies both into it. For example,
     * appending 3 bytes and then 2 bytes leaves a 5-byte array. Repeated appends therefore recopy
     * everything received so far, and a null argument throws on code.length.
     */
    public void appendBytes( byte[] code ) {
        // first
        if( m_data == null ) {
            m_data = new byte[code.length];
            System.arraycopy(code, 0, m_data, 0, code.length);
        }
        // second
        else
        {
            byte[] tmp = new byte[m_data.length + code.length];
            System.arraycopy(m_data, 0, tmp, 0, m_data.length);
            System.arraycopy(code, 0, tmp, m_data.length, code.length);
            m_data = tmp;
        }
    }
    
}
