/*
 * Holds MD5 working state: a byte count, the four ABCD words set to the standard initial values,
 * and a 64-byte block buffer; the copy constructor duplicates all three.
 */
package midlet;

/* MD5 hashing state */
final class Md5Context 
{
long count;
int state[]; /* state (ABCD) */
byte[] buffer = new byte[64];   /* input buffer */

public Md5Context()
{
    count = 0;
 
    state = new int[4];

    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;   
}
public Md5Context(Md5Context other){    
    this();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = other.buffer[i];
        }
        for (int j = 0; j < state.length; j++) {
            state[j] = other.state[j];
        }
        count = other.count;
    
}
}
