#!/usr/bin/env python3
"""Pins every resource in src/main/res to the id that src/main/java/com/dorsarix/R.java gives it.

R.java is the app's one R class, so aapt must hand out R.java's ids. This writes, into
target/generated-res/values/, public.xml (a <public> entry for each resource that src/main/res
defines) and ids.xml (every R.id, declared so that ids made by "@+id/..." can be pinned too).
A resource whose name R.java lacks stops the build."""
import os, re, sys
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(BASE, 'src/main/java/com/dorsarix/R.java')
RES = os.path.join(BASE, 'src/main/res')
OUT = os.path.join(BASE, 'target/generated-res/values')

ids = {}
for kind, body in re.findall(r'public static final class (\w+) \{(.*?)\n\t\}', open(R_JAVA, encoding='utf-8').read(), re.S):
	if kind != 'styleable':
		ids[kind] = dict(re.findall(r'public static final int (\w+) = (0x[0-9a-fA-F]+);', body))

defined = set()
VALUE_TAGS = ('string', 'color', 'dimen', 'style', 'attr', 'drawable')
for folder in sorted(os.listdir(RES)):
	kind = folder.split('-')[0]
	for name in sorted(os.listdir(os.path.join(RES, folder))):
		path = os.path.join(RES, folder, name)
		if kind != 'values':
			defined.add((kind, name.split('.')[0]))
			continue
		for el in ET.parse(path).getroot().iter():
			vkind = el.tag if el.tag in VALUE_TAGS else el.get('type') if el.tag == 'item' else None
			if vkind and not el.get('name').startswith('android:'):
				defined.add((vkind, el.get('name').replace('.', '_')))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
missing = []
for kind, name in sorted(defined):
	if name not in ids.get(kind, {}):
		missing.append('%s/%s' % (kind, name))
		continue
	out.append('\t<public type="%s" name="%s" id="%s" />' % (kind, name, ids[kind][name]))
for name, value in sorted(ids['id'].items()):
	if ('id', name) not in defined:
		out.append('\t<public type="id" name="%s" id="%s" />' % (name, value))
out.append('</resources>')
if missing:
	sys.exit('resources that R.java does not name: ' + ', '.join(missing))

os.makedirs(OUT, exist_ok=True)
text = '\n'.join(out) + '\n'
# style names keep the dots they are written with
for folder in os.listdir(RES):
	if folder.startswith('values'):
		for name in os.listdir(os.path.join(RES, folder)):
			for el in ET.parse(os.path.join(RES, folder, name)).getroot().iter('style'):
				text = text.replace('type="style" name="%s"' % el.get('name').replace('.', '_'), 'type="style" name="%s"' % el.get('name'))
open(os.path.join(OUT, 'public.xml'), 'w', encoding='utf-8').write(text)
open(os.path.join(OUT, 'ids.xml'), 'w', encoding='utf-8').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
	+ ''.join('\t<item type="id" name="%s" />\n' % n for n in sorted(ids['id'])) + '</resources>\n')
