<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Social wall</title></head>
<body><h1>Social wall</h1>
<p>I messaggi dei partecipanti.</p></body></html>
