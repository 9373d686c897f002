package unnamed;

import javax.microedition.lcdui.Graphics;

public class WallRenderer extends RoadRenderer {
	public CompressedMap texture; ///< tekstura ściany
	public int size;
	public int halfSize;
	public int step;

	public WallRenderer(CompressedMap tx, int depth, int yStep) {
		texture = tx;
		size = depth;
		halfSize = size >> 1;
		step = yStep;

		
		cellSize = tx.size;
		cellShift = tx.shift;
		mapWidth = tx.mapWidth; // to jest rozmiar mapy
		mapHeight = tx.mapHeight;
		widthMask = mapWidth - 1;
		heightMask = mapHeight - 1;
	}

	public void update(int x, int y, int height, int angle, int horizon, int crossP) {
		viewX = x;
		viewY = y;
		worldX = x >> 16;
		worldY = y >> 16;
		cellX = worldX >> cellShift;
		cellY = worldY >> cellShift;
		eyeHeight = height;
		
		updateHorizon(horizon);
		
		lateralOffset = -height * stepScale[maxDepth - 1] >> 16;

		
	}
	
	public void render(Graphics g, PixelBuffer buf, Runner r) throws Exception {
		int firstSeg = viewX + leftEdge * maxDepth >> 16 + cellShift;
		int lastSeg = viewX + rightEdge * maxDepth >> 16 + cellShift;
		int y = worldY - maxDepth >> cellShift;
		int maxY = cellY;
		int uy1 = 0;
		int uy2 = 0;
		int y1 = 0;
		int y2 = 0;
		/// kilka zmiennych dla ulatwienia
		byte[] textab = texture.indices;
		byte[] heightmap = texture.values;
		int[] pal = texture.colorPalette; // paleta
		
		///    Wyznaczenie wysokości początkowego "skanu" i jego skali
		int scan = worldY - (y << cellShift);
		int cz1;
		int skalaA;
		int segL;
		
		
		if (scan <= maxDepth) {
			cz1 = reciprocals[scan];
			skalaA = stepScale[scan];
			segL = size * skalaA >> 16;
		} else {
			cz1 = reciprocals[maxDepth];
			skalaA = stepScale[maxDepth];
			segL = size * skalaA >> 16;
		}
		int depth = maxY - y+1; // wysokość siatki perspektywicznej.
		int spriteCount = r.sp;
		int lastY = maxY - 1;
		int ty = (y);

		/// główna pętla rysująca kolejne skany. Dla każdego sprawdzane jest czy nie
		/// trzeba dorysować do niego jakichs elementów i o ile tak to sa one dorysowywane.
		for (; ty <= maxY; ty++, depth--) { // dla wszystkich plaskich wierszy(warstw)

			/// w przypadku dotarcia do dolnej krawędzi ekranu bohater jest
			/// rysowany
			if (ty == maxY) {
				r.drawCharacter(g, buf);
			}
			/// tu następuje rysowanie sprite'ów
			for (int i = spriteCount - 1; i >= 0; i--) {
				if (r.sprRow[i] == depth) {
					int solidDis = r.sprDepth[i];
					int xs = (solidDis >> 1) - 6;
					if (xs <= 0)
						xs = 1;
					r.spr[i].drawCell(g, buf, r.sprX[i], r.sprHeight[i], r.sprSize[i], xs, r.sprAngle[i], 0, 0,
							shadeValues[solidDis], shadeLevels[solidDis]);
				}
			}

			if (ty == maxY) {
				break;
			}

			int z = (firstSeg << cellShift) - worldX;
			
			/// obliczenie skali i wysokości bieżącego wiersza
			int nz1 = cz1;
			int sk1 = skalaA;
			int sg1 = segL;

			scan -= cellSize;
			if (scan <= 3)
				scan = 3;
			
			cz1 = reciprocals[scan];
			skalaA = stepScale[scan];
			segL = size * skalaA >> 16;
			
			int x1 = (z * nz1 >> 8) + stepCount;
			int x2 = (z * cz1 >> 8) + stepCount;
			/// rysowanie terenu
			int lastMaterial = -100;

			for (int l = firstSeg; l <= lastSeg; l++) {
				z += cellSize;
				int xl1 = x1;
				int xl2 = x2;
				x1 = (z * nz1 >> 8) + stepCount;
				x2 = (z * cz1 >> 8) + stepCount;

				/// ustalenie granic pomiędzy którym będzie rysowany element
				/// wiersza. Kolumny poza ekranem zawężają zakres dla kolejnych wierszy.
				if (x1 < 0 && x2 < 0)
				{
					firstSeg = l + 1;
					continue;
				}
				if (xl1 >= rowStep && xl2 >= rowStep)
				{
					lastSeg = l - 1;
					break;
				}
				/// bierzemy pobierz ID tekstury czyli indeks koloru
				int b = (l & widthMask) + (ty & heightMask) * mapWidth;
				int materialId = textab[b];
				/// jeżeli pobierzemy pusty(0) to nie ma sensu nic rysować
				if (materialId == 0)
					continue;

				int uy3 = heightmap[b];
				//height
				if (uy3 != lastMaterial) {
					uy1 = bottomRow
							- (((uy3 << texture.outShift) - eyeHeight) * sk1 >> 16);
					uy2 = bottomRow
							- (((uy3 << texture.outShift) - eyeHeight) * skalaA >> 16);
					if (uy1 <= uy2) {
						y1 = uy1 + sg1;
						y2 = uy2 + segL;
					} else {
						y1 = uy1;
						y2 = uy2;
						uy1 = y1 + sg1;
						uy2 = y2 + segL;
					}
					lastMaterial = uy3;
				}

				
				g.setColor(pal[materialId]);
				g.setClip(0, 0, 132, 176);

				g.fillTriangle(xl1, uy1, x1, uy1, xl2, uy2);
				g.fillTriangle(x2, uy2, x1, uy1, xl2, uy2);

				/// rysowanie krawędzi elementu
				g.setColor(0x333344);
				/// rysowanie poprzedniej i następnej krawędzi
				if (xl1 < xl2
						&& (textab[b - 1] == 0 || heightmap[b - 1] != uy3)) {
					g.fillTriangle(xl1, uy1, xl2, uy2, xl1, y1);
					g.fillTriangle(xl2, uy2, xl1, y1, xl2, y2);
				} else {
					g.drawLine(xl2, uy2, xl1, uy1);
				}

				if (x1 > x2 && (textab[b + 1] == 0 || heightmap[b + 1] != uy3)) {
					g.fillTriangle(x1, uy1, x2, uy2, x1, y1);
					g.fillTriangle(x2, uy2, x1, y1, x2, y2);
				} else {
					g.drawLine(x1, uy1, x2, uy2);
				}

				///rysowanie przedniej krawędzi
				if ((ty == lastY || textab[b + mapWidth] == 0 || heightmap[b
						+ mapWidth] != uy3)) {
					g.fillTriangle(xl2, uy2, x2, uy2, xl2, y2);
					g.fillTriangle(x2, uy2, xl2, y2, x2, y2);
				} else {
					g.drawLine(xl2, uy2, x2, uy2);
				}

				g.drawLine(xl1, uy1, x1, uy1);
			}
		}
	}

}
