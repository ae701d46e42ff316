#!/usr/bin/env python3
"""Merges the libraries' manifests into the app's, as an Android build does: permissions and the
application's components, same-named components joined, ${applicationId} filled in.
Usage: merge-manifest.py <app manifest> <out> <library manifest>..."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
app_tree = ET.parse(sys.argv[1])
root = app_tree.getroot()
app_id = root.get('package')
application = root.find('application')


def key(e):
    return e.tag, e.get(A + 'name')


def clean(e):
    for el in e.iter():
        for attr in [a for a in el.attrib if a.startswith('{http://schemas.android.com/tools}')]:
            del el.attrib[attr]
        for attr, value in el.attrib.items():
            el.set(attr, value.replace('${applicationId}', app_id))
    return e


def merge(into, items, parent):
    known = {key(e): e for e in into}
    for e in items:
        if key(e) in known:
            have = {ET.tostring(c) for c in known[key(e)]}
            known[key(e)].extend(c for c in clean(e) if ET.tostring(c) not in have)
        else:
            parent.append(clean(e))
            known[key(e)] = e


for path in sys.argv[3:]:
    lib = ET.parse(path).getroot()
    merge(list(root.iter('uses-permission')), lib.findall('uses-permission'), root)
    if lib.find('application') is not None:
        merge(list(application), list(lib.find('application')), application)
app_tree.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
