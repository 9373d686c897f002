package unnamed;

import java.io.DataInputStream;

public class RleImage {
	// stan obiektu
	public int width; ///< szerokość
	public int height; ///< wysokosc
	public byte[] indices; ///< tablica indeksów koloru
	public byte[] runLengths; ///< tablica rozmiarów runów

	public byte paletteShift; ///< liczba kolorów palety
	public int[] palette; ///< paleta

	public RleImage(DataInputStream r, boolean loadPal, int shift) {
		readData(r, shift);
	}

	/// wczytuje:
	/// szerokość, wysokość
	/// liczbę bitów
	/// ilość rekordów (w bajtach)
	/// liczbę run-ów
	/// data.indices[i] i dlugosc
	private void readData(DataInputStream r, int shift) {
		try {
			int k;

			width = r.readShort();
			height = r.readShort();

			if (shift == -1)
				shift = r.readByte();
			int invShift = 8 - shift;
			// podstawowa maska identyfikatora
			int idMask = (1 << invShift) - 1;
			// maska dla RLE
			int rleMask = ((1 << shift) - 1) << invShift;
			int maxRleDist = 1 << shift;

			int length = r.readShort();
			int runs = r.readShort();

			indices = new byte[length];
			runLengths = new byte[length];

			/// ^^wczytanie dlugosci wartosci, wartosci, i dlugosci run^^

			/// wczytywanie indeksów
			for (int l = length; l > 0;) {
				l -= r.read(indices, length - l, l);
			}
			/// wczytywanie runów na koniec tablicy
			for (int l = runs; l > 0;) {
				l -= r.read(runLengths, length - l, l);
			}
			int readPos = length - runs;

			/// petla zamieniajaca dane na jedno-komorkowe
			/// jesli jest jakis run to wrzuca go do komorki
			for (int i = 0; i < length; i++) {
				int id = indices[i];
				int rleDist;
				if ((id & rleMask) != 0) {
					rleDist = (id >> invShift);
					if (rleDist < 0)
						rleDist = maxRleDist + rleDist;
					id = id & idMask;
				} else {
					rleDist = runLengths[readPos++];
				}
				indices[i] = (byte) id;
				runLengths[i] = (byte) rleDist;

			}
		} catch (Exception e) {
			MidletUtils.reportError(e,"L1");
		}
	}

	/// ustawia palete
	public void setPalette(int shift, int[] pal) {
		paletteShift = (byte) shift;
		palette = pal;
	}

	/// rysuje przeskalowany obraz do bufora pikseli,
	/// opcjonalnie z cieniowaniem palety.
	public void drawScaled(int[] target, int targetWidth, int targetHeight,
			int x1, int y1, int x2, int y2, int param, int shadeF, int shadeL)
			throws Exception {
		int offset = 0;
		int targetPos = 0;
		int width2 = x2 - x1;
		int height2 = y2 - y1;
		int stride = width2;
		/// krok próbkowania w stałym przecinku 16.16
		int blockHorizontal = (width << 16) / targetWidth;
		int blockVertical = (height << 16) / targetHeight;

		int y0 = 0; ///< pomocnicza zmienna =ty*step
		int[] rowCache = new int[targetHeight];
		/// wiersz tekstury dla każdego wiersza celu
		for (int i = 0; i < targetHeight; i++) {
			rowCache[i] = (y0 >> 16);
			y0 += blockVertical;
		}

		/// koniec bieżącego runu
		int runPos = 0;
		int eor = runLengths[runPos++] << 16;
		int[] activePalette;

		

		/// jeżeli shadeF>=0 to paleta zostaje zamieniona na generowaną
		/// jasnosc zaleznie od shadeF i shadeL
		if (shadeF >= 0 && shadeL < 15) {
			activePalette = new int[paletteShift];
			for (int i = paletteShift - 1; i >= 0; i--)
				activePalette[i] = ((palette[i] & 0xF0F0F0) * shadeL + shadeF) >> 4 | 0xFF000000;
		} else
			activePalette = palette;

		int ty = y1;
		
		if (blockVertical >= (1 << 16)) {
			while (ty < y2) {
				
				/// wyliczenie indexu początku wiersza
				int rowPtrA = offset
						+ ((targetPos + ty - y1) * stride - 1);
				/// wyliczenie indeksu sampla w wierszu
				int textureCoordinatePos = (rowCache[ty] * width << 16) + x1
						* blockHorizontal;
				/// pobranie koloru wiersza
				while (textureCoordinatePos >= eor) {
					eor += runLengths[runPos] << 16;
					runPos++;
				}

				byte colorIndex = indices[runPos - 1];

				/// rysowanie wiersza
				for (int tx = x1; tx < x2;)
				{
					if (textureCoordinatePos >= eor) {
						eor += runLengths[runPos] << 16;
						colorIndex = indices[runPos++];
					}
					
					if (colorIndex == 0) // przezroczysty run jest pomijany
					{
						int count = (eor - textureCoordinatePos + blockHorizontal - 1) / blockHorizontal;
						tx += count;
						rowPtrA += count;
						textureCoordinatePos += count * blockHorizontal;
					}
					
					
					int color = activePalette[colorIndex];
					
					{
						while (textureCoordinatePos < eor && tx++ < x2) {
							target[(++rowPtrA)] = color;
							textureCoordinatePos += blockHorizontal;
						}
					}
				}
				ty++;
				
			}

		} else {
			while (ty < y2) {
				/// wyliczenie indexu początku wiersza
				int rowPtr = offset + (targetPos + ty - y1) * stride - 1;
				/// wyliczenie indeksu sampla w wierszu
				int textureCoordinatePos = (rowCache[ty] * width << 16) + x1 * blockHorizontal;
				/// index textury jest obcinany do liczby całkowitej
				int y3 = rowCache[ty];
				int by = 1;
				/// ta petla sprawdza czy mozna połączyć kilka wierszy w jeden
				while ((ty + 1 < y2) && (rowCache[ty + 1] == y3)) {
					ty++;
					by++;
				}
				/// pobranie koloru wiersza
				while (textureCoordinatePos >= eor) {
					eor += runLengths[runPos] << 16;
					runPos++;
				}
				byte colorIndex = indices[runPos - 1];
				int tx = x1;
				/// mozliwe przypadki:
				/// pojedyncza linia grubsza
				/// jedno, dwie linie

				/// rysowanie właściwe
				if (by == 1)
				{
					while (tx < x2) {
						if (textureCoordinatePos >= eor) {
							eor += runLengths[runPos] << 16;
							colorIndex = indices[runPos++];
						}
						if (colorIndex == 0)
						{
							int count = (eor - textureCoordinatePos + blockHorizontal - 1) / blockHorizontal;
							tx += count;
							rowPtr += count;
							textureCoordinatePos += count * blockHorizontal;
						}
						
						int color = activePalette[colorIndex];
						while (textureCoordinatePos < eor && tx++ < x2) {
							target[(++rowPtr)] = color;
							textureCoordinatePos += blockHorizontal;
						}
					}
				} 
				else
				if (by == 2) {
					
					int ui=(rowPtr)+stride;
					while (tx < x2) {
						if (textureCoordinatePos >= eor) {
							eor += runLengths[runPos] << 16;
							colorIndex = indices[runPos++];
						}
						if (colorIndex == 0)
						{
							int count = (eor - textureCoordinatePos + blockHorizontal - 1) / blockHorizontal;
							tx += count;
							rowPtr += count;
							ui+=count;
							textureCoordinatePos += count * blockHorizontal;
						}

						int color = activePalette[colorIndex];
						while (textureCoordinatePos < eor && tx++ < x2) {
							target[(++rowPtr)] = color;
							target[(++ui)] = color;
							textureCoordinatePos += blockHorizontal;
						}
					}
				} else {
					while (tx < x2) {
						if (textureCoordinatePos >= eor) {
							eor += runLengths[runPos] << 16;
							colorIndex = indices[runPos++];
						}
						if (colorIndex == 0)
						{
							int count = (eor - textureCoordinatePos + blockHorizontal - 1) / blockHorizontal;
							tx += count;
							rowPtr += count;
							textureCoordinatePos += count * blockHorizontal;
						}
						int color = activePalette[colorIndex];
						
						{
							while (textureCoordinatePos < eor && tx++ < x2) {
								int tu = (++rowPtr);
								for (int h = by; h > 0; h--) {
									target[tu] = color;
									tu += stride;
								}
								textureCoordinatePos += blockHorizontal;
							}
						}
					}
				}
				ty++;
			}
		}
	}

	/// wypelnia bufor pikselami obrazu bez skalowania
	public void fillRows(int[] target, int mode, int param, int par2, int w, int ph,
			int op, int ph2) throws Exception {
		int total = par2 * w;

		byte colorIndex;
		int color;

		int eor = 0;
		int runPos = 0;

		colorIndex = 0;
		for (int i = 0; i < total;) {
			if (i >= eor) {
				eor += runLengths[runPos];
				colorIndex = indices[runPos++];
				if (colorIndex == 0) {
					i = eor;
					continue;
				}
			}
			color = palette[colorIndex];

			while (i < eor) {
				target[i++] = color;
			}
		}
	}
}
