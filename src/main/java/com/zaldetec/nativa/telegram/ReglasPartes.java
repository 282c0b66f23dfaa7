/*
 * Groups a list of file names into multi-part sets and reports whether each set is complete. The
 * sets are split pieces with a three-digit suffix (".001"), RAR volumes (".partN.rar", ".N.rar",
 * or ".rNN" beside a ".rar"), ZIP spans (".zNN" beside a ".zip") and ARJ volumes (".aNN", which
 * count only when the ".arj" is present). juntar first gathers the lowercase bases of the ".rNN",
 * ".zNN" and ".aNN" families so it can tell when a bare ".rar", ".zip" or ".arj" is the head of a
 * set. It then gives each name a group key and a part number, sorts each group and checks that its
 * numbers run on without gaps. queSalen keeps only the groups whose falta is empty.
 */
package com.zaldetec.nativa.telegram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReglasPartes {
    public static final int $stable = 8;
   @NotNull
   public static final ReglasPartes INSTANCE = new ReglasPartes();
   /**
    * Group 1 is the joined name and group 2 the piece number, e.g. "peli.mkv.001" gives
    * ("peli.mkv", 1).
    */
   private static final Regex PARTE = new Regex("^(.*)\\.(\\d{3})$");
   /**
    * In each volume pattern, group 1 is the base without the volume suffix and group 2 is the
    * number; case is ignored.
    */
   private static final Regex VOL_PART = new Regex("^(.*)\\.part(\\d{1,4})\\.rar$", RegexOption.IGNORE_CASE);
   private static final Regex VOL_N = new Regex("^(.*)\\.(\\d{1,3})\\.rar$", RegexOption.IGNORE_CASE);
   private static final Regex VOL_R = new Regex("^(.*)\\.r(\\d{2,3})$", RegexOption.IGNORE_CASE);
   private static final Regex VOL_Z = new Regex("^(.*)\\.z(\\d{2,3})$", RegexOption.IGNORE_CASE);
   private static final Regex VOL_A = new Regex("^(.*)\\.a(\\d{2,3})$", RegexOption.IGNORE_CASE);
   /**
    * Matches only ".partN.rar" and ".rNN" names; it flags a group that holds just one such volume.
    */
   private static final Regex VOLUMEN_SUELTO = new Regex("\\.part\\d{1,4}\\.rar$|\\.r\\d{2,3}$", RegexOption.IGNORE_CASE);

   private ReglasPartes() {
   }

   /** Bases (en minúsculas) de los nombres que casan con la expresión. */
   private static Set<String> juntarBases(List<String> nombres, Regex regex) {
      // Names that do not match are skipped, and the set merges case variants, so "A.r00" and
      // "a.r01" both give "a".
      ArrayList<String> bases = new ArrayList<>();
      for (String n : nombres) {
         MatchResult m = regex.find(n, 0);
         String base = m != null ? m.getGroupValues().get(1) : null;
         if (base != null) {
            bases.add(base.toLowerCase(Locale.ROOT));
         }
      }
      return CollectionsKt.toSet(bases);
   }

   @NotNull
   public static final List<ReglasPartes.Grupo> juntar(@NotNull List<String> nombres) {
      // With these base sets, a plain ".rar" or ".zip" counts as a volume only when numbered
      // siblings exist; otherwise it stays a standalone file.
      Set<String> r = juntarBases(nombres, VOL_R);
      Set<String> z = juntarBases(nombres, VOL_Z);

      // Los .aNN sólo cuentan como volúmenes si está su .arj
      ArrayList<String> arjs = new ArrayList<>();
      for (String n : nombres) {
         if (StringsKt.endsWith(n.toLowerCase(Locale.ROOT), ".arj", false)) {
            arjs.add(n);
         }
      }
      ArrayList<String> basesArj = new ArrayList<>(arjs.size());
      for (String n : arjs) {
         // dropLast(4) strips ".arj", so "Foto.ARJ" gives "foto".
         basesArj.add(StringsKt.dropLast(n, 4).toLowerCase(Locale.ROOT));
      }
      Set<String> conArj = CollectionsKt.toSet(basesArj);
      ArrayList<String> volA = new ArrayList<>();
      for (String base : juntarBases(nombres, VOL_A)) {
         if (conArj.contains(base)) {
            volA.add(base);
         }
      }
      Set<String> a = CollectionsKt.toSet(volA);

      // The linked map keeps groups in the order their first member appears; each entry holds
      // (part number, input index) pairs.
      LinkedHashMap<String, List<Pair<Integer, Integer>>> grupos = new LinkedHashMap<>();
      Map<String, String> nombreDe = new HashMap<>();
      int idx = 0;
      for (String n : nombres) {
         String minusculas = n.toLowerCase(Locale.ROOT);
         Pair<String, Integer> parte;
         // The first matching pattern wins, and PARTE is tried first, so "juego.rar.001" is piece
         // 1 of "juego.rar", not a RAR volume.
         MatchResult m = PARTE.find(n, 0);
         if (m != null) {
            parte = new Pair<>(m.getGroupValues().get(1), Integer.parseInt(m.getGroupValues().get(2)));
         } else if ((m = VOL_PART.find(n, 0)) != null) {
            // Appending ".rar" gives every "x.partN.rar" the same key "v|x.rar" and the display
            // name "x.rar".
            parte = new Pair<>(m.getGroupValues().get(1) + ".rar", Integer.parseInt(m.getGroupValues().get(2)));
         } else if ((m = VOL_N.find(n, 0)) != null) {
            parte = new Pair<>(m.getGroupValues().get(1) + ".rar", Integer.parseInt(m.getGroupValues().get(2)));
         } else if ((m = VOL_R.find(n, 0)) != null) {
            // .r00 va detrás del .rar
            parte = new Pair<>(m.getGroupValues().get(1) + ".rar", Integer.parseInt(m.getGroupValues().get(2)) + 1);
         } else if ((m = VOL_Z.find(n, 0)) != null) {
            // ".zNN" keeps its own number; the ".zip" gets MAX_VALUE below and is renumbered after
            // the last ".zNN".
            parte = new Pair<>(m.getGroupValues().get(1) + ".zip", Integer.parseInt(m.getGroupValues().get(2)));
         } else if ((m = VOL_A.find(n, 0)) != null
                 && a.contains(m.getGroupValues().get(1).toLowerCase(Locale.ROOT))) {
            // Reached only when the base has an ".arj"; other ".aNN" names fail the later checks
            // and end as single-name groups.
            parte = new Pair<>(m.getGroupValues().get(1) + ".arj", Integer.parseInt(m.getGroupValues().get(2)));
         } else if (StringsKt.endsWith(minusculas, ".rar", false) && r.contains(StringsKt.dropLast(minusculas, 4))) {
            // The head ".rar" of an ".rNN" set is 0, and ".r00" was shifted to 1, so "x.rar",
            // "x.r00", "x.r01" number 0, 1, 2.
            parte = new Pair<>(n, 0);
         } else if (StringsKt.endsWith(minusculas, ".zip", false) && z.contains(StringsKt.dropLast(minusculas, 4))) {
            // El .zip es el último volumen; su número se pone al ordenar
            parte = new Pair<>(n, Integer.MAX_VALUE);
         } else if (StringsKt.endsWith(minusculas, ".arj", false) && a.contains(StringsKt.dropLast(minusculas, 4))) {
            // The ".arj" head takes 0 and the volumes keep their numbers, so "x.arj", "x.a01"
            // number 0, 1.
            parte = new Pair<>(n, 0);
         } else {
            parte = null;
         }

         String k;
         if (parte != null) {
            // Lowercasing merges case variants of one set; the "v|" and "s|" prefixes keep volume
            // keys apart from per-index keys.
            k = "v|" + parte.getFirst().toLowerCase(Locale.ROOT);
         } else {
            // The index makes each unmatched name its own group, even when two names are
            // identical.
            k = "s|" + idx;
         }

         List<Pair<Integer, Integer>> grupo = grupos.get(k);
         if (grupo == null) {
            grupo = new ArrayList<>();
            grupos.put(k, grupo);
         }

         int numero = parte != null ? parte.getSecond() : 0;
         grupo.add(new Pair<>(numero, idx));
         // The display name is the set's joined name (e.g. "x.rar" for "x.part1.rar"); otherwise
         // it is the name itself.
         String nb = n;
         if (parte != null && parte.getFirst() != null) {
            nb = parte.getFirst();
         }

         // The first member seen decides the group's name and its casing.
         nombreDe.putIfAbsent(k, nb);
         idx++;
      }

      ArrayList<ReglasPartes.Grupo> resultado = new ArrayList<>(grupos.size());
      for (Map.Entry<String, List<Pair<Integer, Integer>>> entry : grupos.entrySet()) {
         String key = entry.getKey();
         // The sort compares part numbers only; being stable, it keeps equal numbers in input
         // order.
         List<Pair<Integer, Integer>> ordenadas = CollectionsKt.sortedWith(entry.getValue(), new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> uno, Pair<Integer, Integer> otro) {
               return ComparisonsKt.compareValues(uno.getFirst(), otro.getFirst());
            }
         });

         ArrayList<Integer> numeros = new ArrayList<>(ordenadas.size());
         for (Pair<Integer, Integer> p : ordenadas) {
            numeros.add(p.getFirst());
         }

         // The MAX_VALUE placeholder becomes the previous number plus one, e.g. z01, z02, zip
         // gives 1, 2, MAX and then 1, 2, 3.
         for (int i = 0; i < numeros.size(); i++) {
            if (numeros.get(i) == Integer.MAX_VALUE) {
               int anterior = i > 0 ? numeros.get(i - 1) : 0;
               numeros.set(i, anterior + 1);
            }
         }

         // This is the original name of the lowest-numbered member.
         String primero = nombres.get(CollectionsKt.first(ordenadas).getSecond());
         // A lone non-PARTE name keeps its full name, such as a plain file or a lone
         // "x.part2.rar"; a lone "x.001" is shown as "x".
         String nombre = ordenadas.size() == 1 && PARTE.find(primero, 0) == null
                 ? primero
                 : MapsKt.getValue(nombreDe, key);
         String falta;
         // The message lists the numbers found, e.g. "faltan partes (hay [1, 3])".
         if (!INSTANCE.seguidas(numeros)) {
            falta = "faltan partes (hay " + numeros + ")";
         } else if (ordenadas.size() == 1 && VOLUMEN_SUELTO.containsMatchIn(primero)) {
            falta = "volumen suelto de un RAR partido: faltan los demás";
         } else {
            falta = "";
         }

         // The indices point into nombres in part order, so callers can read or join the members
         // in sequence.
         ArrayList<Integer> indices = new ArrayList<>(ordenadas.size());
         for (Pair<Integer, Integer> p : ordenadas) {
            indices.add(p.getSecond());
         }

         resultado.add(new ReglasPartes.Grupo(nombre, indices, falta));
      }
      return resultado;
   }

   @Nullable
   public static final Pair<String, Integer> parte(@NotNull String nombre) {
      // Uses the same PARTE match as juntar, e.g. "a.7z.010" gives ("a.7z", 10); other names give
      // null.
      MatchResult m = PARTE.find(nombre, 0);
      return m != null ? new Pair<>(m.getGroupValues().get(1), Integer.parseInt(m.getGroupValues().get(2))) : null;
   }

   /** Grupos completos, a los que no les falta nada. */
   @NotNull
   public static final List<ReglasPartes.Grupo> queSalen(@NotNull List<String> nombres) {
      // Runs the full grouping; only groups with an empty falta string are kept.
      ArrayList<ReglasPartes.Grupo> completos = new ArrayList<>();
      for (ReglasPartes.Grupo grupo : juntar(nombres)) {
         if (grupo.getFalta().length() == 0) {
            completos.add(grupo);
         }
      }

      return completos;
   }

   /** Indica si los números van seguidos empezando en 0 o en 1. */
   public static final boolean seguidas(@NotNull List<Integer> numeros) {
      // An empty or single-element list always counts as consecutive.
      if (numeros.size() <= 1) {
         return true;
      } else {
         int primero = CollectionsKt.first(numeros);
         // The run must start at 0 or 1 and rise by one each step: [0,1,2] and [1,2] pass, while
         // [2,3] and [1,1] fail.
         if (0 <= primero && primero < 2) {
            for (int i = 0; i < numeros.size(); i++) {
               if (numeros.get(i).intValue() != i + primero) {
                  return false;
               }
            }
            return true;
         } else {
            return false;
         }
      }
   }

    /**
     * Immutable holder whose indices list is stored by reference as passed in.
     */
    public static final class Grupo {
        public static final int $stable = 8;
        private final String nombre;
      private final List<Integer> indices;
        private final String falta;

        public Grupo(String nombre, List<Integer> indices, String falta) {
            this.nombre = nombre;
            this.indices = indices;
            this.falta = falta;
        }

        public final String getFalta() {
            return falta;
        }

        public final List<Integer> getIndices() {
            return indices;
        }

        public final String getNombre() {
            return nombre;
        }
    }
}
