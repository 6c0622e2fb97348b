<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Privacy</title></head>
<body><h1>Privacy</h1>
<p>I dati sono trattati solo per l'organizzazione dell'evento.</p></body></html>
