/*
 * Parses one semicolon-separated record into a menu text block, then lays it out as wrapped lines
 * to draw. The constructor reads id, kind and text through readToken, which moves readPos along
 * the shared string. The inner ListData or CycleData constructor goes on reading from that same
 * position, so it must run after the three header fields. layout must run before draw, and the
 * wrapped case expects lines and lineCount to be filled in first. clearCache drops the derived
 * arrays so layout can rebuild them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock 
{
	//zmienne wewnetrzne
	public int id; ///< id bloku
	/**
	 * Kinds 0 and 10 carry ListData, kinds 2 and 12 carry CycleData, kinds 10 to 12 wrap each
	 * line, and kind 3 lays out altText.
	 */
	public int kind; 
	public String text; ///< text
	public boolean wrapped=false; /// < czy zawiniety tekst (jesli 10, 11 lub 12)
	public int lineCount; ///<iLE OPCJI LUB LINII
	public String[] lines=null; ///<linie
	public int [] choiceIndex; ///<indeksy wyborów
	public String altText; ///< alternatywny tekst (jesli 3)
	public String[][] wrappedLines; ///<zawiniety tekst
	public int[] lineCounts; ///<iLE LINII
	public byte highlight=1;
	
	private Menu source;
	public ListData listData; ///@see ListData
	public CycleData cycleData; ///@see CycleData
	/**
	 * Set once the last field (after the final ';') has been taken; every later read yields null,
	 * which readInt turns into -1.
	 */
	private boolean exhausted=false;
	/**
	 * Position of the last ';' consumed; starting at -1 makes the first token begin at offset 0.
	 */
	private int readPos=-1;
	
	/**
	 * Example: "5;2;Sound;1;-1;2;On;Off" gives id 5, kind 2, text Sound, then CycleData with mode
	 * 1, variant -1, count 2, labels On and Off.
	 */
	public TextBlock(String str,Menu source)
	{
		this.source=source;
		
		id=readInt(str);
		kind=readInt(str);
		text=readToken(str);
		
		if(kind==10||kind==12) wrapped=true;
		if(kind==11) wrapped=true;
		
		if(kind==0||kind==10)
			listData=new ListData(str);
		
		if(kind==2||kind==12)
			cycleData=new CycleData(str);
		
	}
	
	/// czyści cache. większość danych można wyznaczyc raz.
	public void clearCache()
	{
		lines=null;
		choiceIndex=null;
		wrappedLines=null;
		lineCounts=null;
	}
	
	/// rysuje blok tekstu w podanym miejscu.
	public int draw(Graphics g, int x, int y, int top, int lineHeight, int orig_color) {
		// Kind 3 treats top as a scroll offset and draws only what fits in 94 pixels at a pitch of
		// lineHeight-1; with lineHeight 13 that is 94/12 = 7 lines.
		if (kind == 3) {
			g.setColor(orig_color);
			for (int i = top; i < lineCounts[0]
					&& i < top + 94 / (lineHeight - 1); i++)
				g.drawString(wrappedLines[0][i], x,
						y + (lineHeight - 1) * (i - top), Graphics.TOP|Graphics.HCENTER);
			return lineCounts[0];
		} else {
			// Other kinds treat top as the index of the wrapped entry to draw, and return its line
			// count so the caller can move y down.
			if (highlight == -1)
				g.setColor(0x334444);
			else
				g.setColor(orig_color);
			for (int i = 0; i < lineCounts[top]; i++)
				g.drawString(wrappedLines[top][i], x, y + (lineHeight - 1) * i,
						Graphics.TOP|Graphics.HCENTER);
			return lineCounts[top];
		}
	}

	/// generuje linie tekstu dla kazdej wartosci elementu
	public void layout(int size, Font font)
	{	
		String param="";
		if(wrapped)
		{
			wrappedLines=new String[lineCount][];
			lineCounts=new int[lineCount];
			for(int i=0;i<lineCount;i++)
			{
				String str=lines[i];
				// Kind 12 appends each line's current choice label from choiceIndex before
				// wrapping.
				if(kind==12)
				{
					
					str=str+" "+cycleData.labels[choiceIndex[i]];
				}
				
				wrappedLines[i]=wrapText(str, size, font);
					
				lineCounts[i]=wrappedLines[i].length;
			}
		}
		else
		{
			wrappedLines=new String[1][];
			lineCounts=new int[1];
			if(kind==2)
			{
				// Mode 0 shows the numeric index and mode 1 the label; any other mode leaves param
				// empty.
				if(cycleData.mode==0) param=text+" "+cycleData.index;
				if(cycleData.mode==1) param=text+" "+cycleData.labels[cycleData.index];
			}	
			
			else
			if(kind==3)
				{
					param=altText;
				}
				else
					param=text;
			
			wrappedLines[0]=wrapText(param, size, font);
			lineCounts[0]=wrappedLines[0].length;
		}
	}
	
	/// ustawia wartosc elementu to cycle
	public int selectOption(int mode, int param, int index) {
		// Unwrapped blocks keep one choice in cycleData, while wrapped blocks keep one per line in
		// choiceIndex. Mode 0 steps and mode 1 sets, and both fold into 0..count-1: with count 3,
		// index 0 and param -1 give -1 % 3 = -1, then +3 = 2.
		if (!wrapped)
			return cycleData.apply(mode, param);
		if (mode == 0) {
			choiceIndex[index] = (choiceIndex[index] + param) % cycleData.count;
			if (choiceIndex[index] < 0)
				choiceIndex[index] += cycleData.count;
		}
		if (mode == 1) {
			choiceIndex[index] = param % cycleData.count;
			if (choiceIndex[index] < 0)
				choiceIndex[index] += cycleData.count;
		}
		return choiceIndex[index];
	}
	
	private int readInt(String source)
	{
		String str = readToken(source);
		// A missing or empty field reads as -1; non-numeric text makes parseInt throw.
		if(str==null)
			return -1;
		
		return Integer.parseInt(str);
	}
	
	private String readToken(String source)
	{
		if(exhausted) return null;
		String str = "";
		try
		{
			int pos = source.indexOf(';', readPos +1 );
			
			if(pos==-1)
			{
				str = source.substring(readPos + 1);
				exhausted=true;
					if(str.length()==0)return null;
				
				str = str.trim();
				 return str;
			}
			str = source.substring(readPos + 1, pos);
			
			readPos = pos;
			// An empty field between two ';' still advances readPos but returns null.
			if(str.length()==0)return null; 
			
			str = str.trim();
				
		}
		catch(Exception e)
		{
			MidletUtils.reportError(e,"GNV");
		}
		return str;
	}
	
	/**
	 * Splits at the first newline and wraps each half recursively, dropping a trailing newline.
	 * Text that fits is returned trimmed as one line. Otherwise the words are measured and packed
	 * greedily.
	 */
	public static String[] wrapText(String source, int widthLimit,Font font)
	{
		String[] result=null;
		String s=null;
		String[] t=null;
		String[] f=null;
		int[] w=null; // szerokosci wyrazow
		
		int max_len_to_wid=0;
		int max_len_to_size=0;
		int avr_size=0;
		
		int num_words=0;
		int pos; 
		
		int cur_word=1;
		
		int cur_wid=0;
		int spc_wid=0;
		
		try
		{
			pos = source.indexOf((char)10);
			if(pos!=-1)
			{
				if(pos!=source.length()-1)
				{
					String part1=source.substring(0, pos);
					String part2=source.substring(pos+1);
					
					String[] p1=wrapText(part1, widthLimit, font);
					String[] p2=wrapText(part2, widthLimit, font);
					
					int p1l=p1.length;
					int p2l=p2.length;
					result=new String[p1l+p2l];
					
					System.arraycopy(p1, 0, result, 0, p1l);
					System.arraycopy(p2, 0, result, p1l, p2l);
					
					return result;
				}
				else
				{
					source=source.substring(0, source.length()-1);
				}
			}
			
			int sizeOfString=font.stringWidth(source.trim());
			if(sizeOfString<=widthLimit)
			{
				result=new String[1];
				result[0]=source.trim();
				return result;
			}
		max_len_to_wid=sizeOfString/widthLimit + 1;
		max_len_to_size=sizeOfString/(widthLimit-10) + 1;
		avr_size=sizeOfString/max_len_to_size;
		
		String istr=source;
		t=new String[max_len_to_size*2];
			// Counts words by trimming and cutting at each space, so "a b c" counts 3.
			while(true)
			{
				num_words++;
				istr=istr.trim();
				pos=istr.indexOf((char)32);
				if(pos==-1) break;
				else
					istr=istr.substring(pos);
			}
			f=new String[num_words];
			w=new int[num_words];
			
			istr=source;
			for(int i=0;i<num_words;i++)
			{
				istr=istr.trim();
				pos=istr.indexOf((char)32);
				if(pos==-1)
				{
					f[i]=istr;
					w[i]=font.stringWidth(f[i]);
				}
				else
				{
					f[i]=istr.substring(0, pos);
					w[i]=font.stringWidth(f[i]);
					istr=istr.substring(pos+1);
				}
			}

			s = "";
			int act_size=0;
			spc_wid=font.charWidth((char)32);
			
			for (int i = 0; i < num_words; i++) { // skladanie linii z wyrazow

				// The i > 0 test keeps the first word on the first line even when it alone is
				// wider than widthLimit.
				if (i > 0 && (act_size + spc_wid + w[i]) > widthLimit) {
					t[cur_word - 1] = s;
					cur_word++;
					s = f[i];
					act_size = w[i];
				} else {
					s = s + " " + f[i];
					act_size += spc_wid + w[i];
				}
			}
			if (cur_word == 1)
				t[cur_word - 1] = " " + s;
			else
				t[cur_word - 1] = s;

			
			result = new String[cur_word];
			System.arraycopy(t, 0, result, 0, cur_word);
		}
		catch(Exception e)
		{
			// After a failure here, result stays null.
			MidletUtils.reportError(e,"zawinTekst");
		}
		
		
		return result;
	}
	
	public class ListData
	{
		
		public int type;
		public int reserved;
		public int count; ///< liczba bloków
		public int[] values; ///< tablica bloków
		
		/**
		 * Reads type, then count, then count integers, all from the enclosing block's readPos.
		 */
		public ListData(String s)
		{
			type = readInt(s);
			count=readInt(s);
			values=new int[count];
			
			for(int i=0;i<count;i++)
			{
				values[i]=readInt(s);
			}
		}
	}

	/// dane do cycle'a
	public class CycleData
	{
		
		public int mode;
		public int variant;
		public int count; ///< liczba opcji
		public String[] labels; ///< labels of option choices
		public int index; ///< currently selected choice
		
		public CycleData(String s)
		{
			mode = readInt(s);
			variant=readInt(s);
			// Labels are read only when variant is -1; otherwise labels stays null and count stays
			// 0.
			if(variant==-1)
			{
				count=readInt(s);
				labels=new String[count];
				for(int i=0;i<count;i++)
				{
					labels[i]=readToken(s);
				}
			}
		}
		
		public int apply(int set, int param)
		{
			if(set==0)
			{
				index=(index+param)%count;
				if(index<0)index+=count;
			}
			if(set==1)
			{
				index=param%count;
				if(index<0)index+=count;
			}
			return index;
		}
	}
	
	
	
	
}
