<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Recupero password</title></head>
<body><h1>Recupero password</h1>
<p>Inserisci l'indirizzo e-mail per ricevere una nuova password.</p></body></html>
