# Writes target/assets: a copy of src/main/assets plus the tables made from Debian's packages
# rime-data-cangjie5, rime-essay, rime-data-stroke, opencc and libopencc-data (see README).
import os, shutil, struct, subprocess, sys, zlib

RIME = '/usr/share/rime-data'
OPENCC = '/usr/share/opencc'
PHRASE_MIN_WEIGHT = 300   # essay words below this are rare names and fragments
ASSOC_PER_STEM = 48       # SuchengAssoc keeps 24 a stem, after the place names

out = sys.argv[1] if len(sys.argv) > 1 else 'target/assets'
shutil.rmtree(out, ignore_errors=True)
shutil.copytree('src/main/assets', out)


def path(name):
    p = os.path.join(out, name)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


def rows(file):
    # The `key TAB value` rows of a Rime file, after its YAML header when it has one.
    with open(file, encoding='utf-8') as f:
        lines = f.read().split('\n')
    if '...' in lines:
        lines = lines[lines.index('...') + 1:]
    for line in lines:
        cols = line.split('\t')
        if len(cols) >= 2 and cols[0] and not line.startswith('#'):
            yield cols


# Sucheng: the Cangjie table as it is, the essay's weights, its phrases and associations.
shutil.copyfile(f'{RIME}/cangjie5.dict.yaml', path('sucheng/cangjie5.base.dict.yaml'))
cangjie = {}
for c, code, *_ in rows(f'{RIME}/cangjie5.dict.yaml'):
    if len(c) == 1 and code.isascii() and code.isalpha():
        cangjie.setdefault(c, code.lower())
essay = [(w, int(n)) for w, n, *_ in rows(f'{RIME}/essay.txt')]
weight = {w: n for w, n in essay}


def sucheng(code):
    return code if len(code) <= 2 else code[0] + code[-1]


with open(path('sucheng/essay-chars.txt'), 'w', encoding='utf-8') as f:
    f.writelines(f'{w}\t{n}\n' for w, n in essay if len(w) == 1)
with open(path('sucheng/phrases.txt'), 'w', encoding='utf-8') as f:
    for w, n in essay:
        if 2 <= len(w) <= 4 and n >= PHRASE_MIN_WEIGHT and all(c in cangjie for c in w):
            code = ''.join(sucheng(cangjie[c]) for c in w)
            if len(code) >= 3:
                f.write(f'{code}\t{w}\t{n}\n')
stems = {}
for w, n in essay:
    if len(w) >= 2:
        stems.setdefault(w[0], []).append((n, w[1:]))
with open(path('sucheng/essay-assoc.txt'), 'w', encoding='utf-8') as f:
    for stem, words in stems.items():
        words.sort(key=lambda e: -e[0])
        f.writelines(f'{stem}\t{rest}\t{n}\n' for n, rest in words[:ASSOC_PER_STEM])

# Strokes: the QVSTROK1 trie that StrokeDictionary.fromBytes reads. Characters are ranked by
# essay weight; those without one (kept only in the common CJK block) follow in file order.
codes = {}
for c, code, *_ in rows(f'{RIME}/stroke.dict.yaml'):
    if len(c) == 1 and (c in weight or 0x4E00 <= ord(c) <= 0x9FFF) and code and set(code) <= set('hspnz'):
        codes.setdefault(c, []).append(code)
chars = sorted(codes, key=lambda c: -weight.get(c, -1))
rank = {c: i for i, c in enumerate(chars)}
trie = [{}]          # node -> {stroke: child}
words = [[]]         # node -> character ranks that end there
for c in chars:
    for code in dict.fromkeys(codes[c]):
        node = 0
        for s in code:
            if s not in trie[node]:
                trie[node][s] = len(trie)
                trie.append({})
                words.append([])
            node = trie[node][s]
        words[node].append(rank[c])
# Breadth-first numbering keeps each node's children together, after their parent.
order = [0]
for node in order:
    for s in 'hspnz':
        if s in trie[node]:
            order.append(trie[node][s])
best = [None] * len(order)
for node in reversed(order):
    best[node] = min(words[node] + [best[k] for k in trie[node].values()], default=0x7FFFFFFF)
starts, masks, offsets, bests, terms = [], [], [], [], []
next_child = 1
for node in order:
    kids = [s for s in 'hspnz' if s in trie[node]]
    starts.append(next_child if kids else 0)
    next_child += len(kids)
    masks.append(sum(1 << 'hspnz'.index(s) for s in kids))
    offsets.append(len(terms))
    bests.append(best[node])
    terms += sorted(words[node])
offsets.append(len(terms))
n = len(order)
body = (struct.pack(f'<{n}i', *starts) + bytes(masks) + struct.pack(f'<{n + 1}i', *offsets)
        + struct.pack(f'<{n}i', *bests) + struct.pack(f'<{len(terms)}i', *terms)
        + struct.pack(f'<{len(chars)}i', *map(ord, chars)))
longest = max(len(code) for cs in codes.values() for code in cs)
header = struct.pack('<8siiiiiI', b'QVSTROK1', 1, n, len(terms), len(chars), longest, zlib.crc32(body))
with open(path('stroke/index.bin'), 'wb') as f:
    f.write(header.ljust(64, b'\0') + body)
with open(path('stroke/NOTICE'), 'w', encoding='utf-8') as f:
    f.write('Stroke index (stroke/index.bin)\n\n'
            f'Built when the app is built from {RIME}/stroke.dict.yaml of Debian\'s rime-data-stroke\n'
            f'package (rime-stroke), {len(chars)} characters in the five stroke classes h s p n z,\n'
            'ranked by the character weights of Debian\'s rime-essay. source/LICENSE is that\n'
            'package\'s copyright file; source/COPYING-GPL-3.0 is the GNU GPL, version 3.\n')
shutil.copyfile('/usr/share/doc/rime-data-stroke/copyright', path('stroke/source/LICENSE'))
shutil.copyfile('/usr/share/common-licenses/GPL-3', path('stroke/source/COPYING-GPL-3.0'))

# Simplified to Hong Kong: OpenCC's own dictionaries as text.
for name in ('STCharacters', 'STPhrases', 'HKVariants'):
    subprocess.run(['opencc_dict', '-i', f'{OPENCC}/{name}.ocd2', '-o', path(f'opencc/{name}.txt'),
                    '-f', 'ocd2', '-t', 'text'], check=True)
