#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that the committed R.java files
name and that src/main/res or a library's res (target/aar/*/res) defines, to the number in R.java.
Ids that exist only as @+id/ in a layout are declared in values/ids.xml. Run from the project root
after adding resources, with the aars unpacked (mvn generate-sources)."""
import glob, os, re, xml.etree.ElementTree as ET

R_FILES = ['src/main/java/de/quanolin/android/picturecalendarlib/R.java', 'src/main/java/com/r0adkll/postoffice/R.java']
VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer', 'bool': 'bool',
	'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'style': 'style', 'attr': 'attr'}

pinned = {}
for path in R_FILES:
	kind = None
	for line in open(path):
		m = re.search(r'class (\w+)', line)
		if m:
			kind = m.group(1)
			continue
		m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
		if m and kind != 'styleable':
			pinned[(kind, m.group(1))] = int(m.group(2), 0)

defined, layout_ids, own_ids = set(), set(), set()
res_dirs = ['src/main/res'] + sorted(glob.glob('target/aar/*/res'))
for res in res_dirs:
	for folder in sorted(os.listdir(res)):
		kind = folder.split('-')[0]
		for f in sorted(glob.glob(os.path.join(res, folder, '*'))):
			name = os.path.basename(f).split('.')[0]
			if kind != 'values':
				defined.add((kind, name))
			if not f.endswith('.xml') or os.path.basename(f) in ('public.xml', 'ids.xml'):
				continue
			root = ET.parse(f).getroot()
			if kind == 'values':
				for e in root.iter():
					n = e.get('name')
					if not n:
						continue
					t = e.get('type') if e.tag == 'item' else VALUE_TYPES.get(e.tag)
					if e.tag == 'attr' and n.startswith('android:'):
						continue
					if t:
						defined.add((t, n.replace('.', '_')))
						if t == 'id' and res == 'src/main/res':
							own_ids.add(n)
			for e in root.iter():
				for v in e.attrib.values():
					if v.startswith('@+id/'):
						layout_ids.add(v[5:])
						defined.add(('id', v[5:]))

real_names = {}
for res in res_dirs:
	for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
		for e in ET.parse(f).getroot().iter('style'):
			real_names[('style', e.get('name').replace('.', '_'))] = e.get('name')

out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by .ci/public_ids.py: the numbers of the committed R.java files -->', '<resources>']
for (kind, name), number in sorted(pinned.items(), key=lambda i: i[1]):
	if (kind, name) in defined:
		out.append('\t<public type="%s" name="%s" id="0x%08x" />' % (kind, real_names.get((kind, name), name), number))
out.append('</resources>')
open('src/main/res/values/public.xml', 'w').write('\n'.join(out) + '\n')
ids = sorted(n for (k, n) in pinned if k == 'id' and n in layout_ids and n not in own_ids)
ids_xml = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>'] + ['\t<item type="id" name="%s" />' % n for n in ids] + ['</resources>']
open('src/main/res/values/ids.xml', 'w').write('\n'.join(ids_xml) + '\n')
kinds = sorted(set(k for k, n in pinned))
print('pinned %d of %d; types without a pin: %s' % (len(out) - 4, len(pinned), [k for k in kinds if not any(line.find('type="%s"' % k) > 0 for line in out)]))
